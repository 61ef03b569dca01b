/*
 * The start: does the host's part of an accrual run on the platform stand-in (stubs/). It saves
 * periods, a policy, receivables and estimated receivables, then accrues January (a first accrual)
 * and February, printing each reserve.
 */
package kd.fi.ar.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.business.baddebt.ArBillReserve;
import kd.fi.ar.business.baddebt.info.AccrualFilterParam;
import kd.fi.ar.enums.AccrualMethodEnum;

public class ReserveExample {
    private static final DynamicObject CURRENCY = save("bd_currency", "number", "CNY");

    public static void main(String[] args) {
        RequestContext.get().setCurrUserId(1001L);
        DynamicObject jan = period(2026, 1);
        DynamicObject feb = period(2026, 2);
        DynamicObject org = save("bos_org", "name", "Org A");
        DynamicObject customer = save("bd_customer", "name", "Customer A");
        DynamicObject policy = policy();

        // A receivable with an opening reserve of 30, settled 400 + 100 in January.
        DynamicObject ar1 = bill("ar_finarbill", "AR-001", org, customer, date(2025, 12, 10), "1000", true);
        openingBill(policy, ar1, "30");
        settle(ar1, date(2026, 1, 15), "400");
        save("ap_settlerecord", "settledate", date(2026, 1, 20), "settlerelation", "arap",
                "entry", entry("e_billentity", "ar_finarbill", "billid", ar1.getPkValue(), "settleamt", new BigDecimal("100")));
        // A receivable of January, settled in full in February.
        DynamicObject ar2 = bill("ar_finarbill", "AR-002", org, customer, date(2026, 1, 5), "2000", false);
        settle(ar2, date(2026, 2, 10), "2000");
        // An estimated receivable with a reversal of 300.
        DynamicObject est1 = bill("ar_busbill", "EST-001", org, customer, date(2026, 1, 8), "800", false);
        reversal("EST-002", est1, date(2026, 1, 25), "-300");

        AccrualFilterParam filter = new AccrualFilterParam();
        filter.setRate(new BigDecimal("5"));
        filter.setRange("all");
        String method = AccrualMethodEnum.acctAgeAnalysis.name();
        print("2026-01", accrue(method, policy, jan, org, true, filter));
        print("2026-02", accrue(method, policy, feb, org, false, filter));
    }

    /**
     * Accrues receivables, then estimated receivables, sharing one idSet, and saves the reserves.
     */
    public static List<DynamicObject> accrue(String method, DynamicObject policy, DynamicObject period, DynamicObject org,
                                             boolean isFirst, AccrualFilterParam filter) {
        Set<Long> idSet = new HashSet<>();
        List<DynamicObject> reserves = new ArrayList<>();
        for (String entityKey : new String[]{"ar_finarbill", "ar_busbill"}) {
            reserves.addAll(new ArBillReserve(entityKey, policy, period, (Long) org.getPkValue(), method, "month", idSet, isFirst)
                    .genBaddebtReserve(filter));
        }
        SaveServiceHelper.save(reserves.toArray(new DynamicObject[]{}));
        return reserves;
    }

    private static void print(String period, List<DynamicObject> reserves) {
        System.out.println("Reserves of " + period + ": billno, source, base, accrued, current, balance");
        for (DynamicObject r : reserves) {
            System.out.printf("  %s  %s  %s  %s  %s  %s%n", r.getString("billno"), r.getString("sourcebillno"),
                    r.getBigDecimal("baseamount"), r.getBigDecimal("accruedamt"),
                    r.getBigDecimal("currentaccrualamt"), r.getBigDecimal("balanceamt"));
        }
    }

    /**
     * An unsaved record with the given property names and values.
     */
    public static DynamicObject record(String entity, Object... properties) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < properties.length; i += 2) {
            obj.set((String) properties[i], properties[i + 1]);
        }
        return obj;
    }

    /**
     * A saved record with the given property names and values.
     */
    public static DynamicObject save(String entity, Object... properties) {
        DynamicObject obj = record(entity, properties);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Entry rows holding one row.
     */
    public static DynamicObjectCollection entry(Object... properties) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(record("entry", properties));
        return rows;
    }

    public static Date date(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day).getTime();
    }

    /**
     * Saves the monthly accounting period of the given month.
     */
    public static DynamicObject period(int year, int month) {
        Calendar end = new GregorianCalendar(year, month - 1, 1);
        end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
        return save("bd_period", "begindate", date(year, month, 1), "enddate", end.getTime());
    }

    /**
     * Saves a bad-debt policy with its policy type and accrual scheme.
     */
    public static DynamicObject policy() {
        return save("ar_baddebtpolicy", "policytype", save("ar_policytype", "name", "Receivables"),
                "accrualscheme", save("ar_accrualscheme", "name", "Monthly"));
    }

    /**
     * Saves an audited bill of a customer, aged from its business date.
     */
    public static DynamicObject bill(String entity, String billno, DynamicObject org, DynamicObject customer, Date bizdate,
                                     String recamount, boolean isperiod) {
        return save(entity, "billno", billno, "org", org, "billstatus", "C", "bizdate", bizdate, "acctagecalcdate", bizdate,
                "asstacttype", "bd_customer", "asstact", customer, "currency", CURRENCY, "exchangerate", BigDecimal.ONE,
                "recamount", new BigDecimal(recamount), "isperiod", isperiod);
    }

    /**
     * Saves the audited opening reserve bill of an opening bill, with its opening reserve amount.
     */
    public static DynamicObject openingBill(DynamicObject policy, DynamicObject bill, String reserveAmt) {
        return save("ar_baddebtreservebill", "org", bill.get("org"), "policytype", policy.get("policytype"),
                "sourcebillno", bill.get("billno"), "sourcebilltype", bill.getDataEntityType().getName(),
                "sourcebillid", bill.getPkValue(), "bizdate", bill.get("bizdate"), "billstatus", "C",
                "asstacttype", bill.get("asstacttype"), "asstact", bill.get("asstact"), "currency", CURRENCY,
                "exchangerate", BigDecimal.ONE, "receivableamt", bill.get("recamount"),
                "unsettleamt", bill.get("recamount"), "baddebtreserveamt", new BigDecimal(reserveAmt));
    }

    /**
     * Saves a receivable-side settlement record of a receivable.
     */
    public static DynamicObject settle(DynamicObject bill, Date settledate, String amount) {
        return save("ar_settlerecord", "settledate", settledate, "billentity", "ar_finarbill", "mainbillid", bill.getPkValue(),
                "totalsettleamt", new BigDecimal(amount), "settlerelation", "arsettle");
    }

    /**
     * Saves an audited reversal of an estimated receivable, writing off the given (negative) amount.
     */
    public static DynamicObject reversal(String billno, DynamicObject bill, Date bizdate, String amount) {
        DynamicObject rev = bill("ar_busbill", billno, bill.getDynamicObject("org"), bill.getDynamicObject("asstact"),
                bizdate, amount, false);
        rev.set("isadjust", true);
        rev.set("writeoffbusiness", false);
        rev.set("entry", entry("e_srcbillid", bill.getPkValue(), "e_recamount", new BigDecimal(amount)));
        return rev;
    }
}
