/*
 * Runs reserve generation for receivables and estimated receivables through the example's accrue
 * helper and checks each reserve's amounts. Each test saves its own bills, settlements and opening
 * reserves, then accrues January or February 2026 at five percent. It compares base, pre-accrual,
 * current accrual and balance. The cases cover which settlements count within a period, reversals
 * of estimated receivables and carrying the previous accrual into a later period. They also cover
 * the common filters, the sales-percentage base, the shared idSet and where the reserve bill
 * number comes from.
 */
package kd.fi.ar.business.baddebt;

import static kd.fi.ar.example.ReserveExample.accrue;
import static kd.fi.ar.example.ReserveExample.bill;
import static kd.fi.ar.example.ReserveExample.date;
import static kd.fi.ar.example.ReserveExample.entry;
import static kd.fi.ar.example.ReserveExample.openingBill;
import static kd.fi.ar.example.ReserveExample.period;
import static kd.fi.ar.example.ReserveExample.policy;
import static kd.fi.ar.example.ReserveExample.reversal;
import static kd.fi.ar.example.ReserveExample.save;
import static kd.fi.ar.example.ReserveExample.settle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.ar.business.baddebt.info.AccrualFilterParam;
import kd.fi.ar.enums.AccrualMethodEnum;

class ArBillReserveTest {
    private static final DynamicObject JAN = period(2026, 1);
    private static final DynamicObject FEB = period(2026, 2);
    private static final String AGEING = AccrualMethodEnum.acctAgeAnalysis.name();

    private DynamicObject org;
    private DynamicObject customer;
    private DynamicObject policy;
    private AccrualFilterParam filter;

    /**
     * A fresh org, customer and policy per test, and a filter with only the rate set, so dates and
     * customer filters stay null unless a test sets them.
     */
    @BeforeEach
    void setUp() {
        RequestContext.get().setCurrUserId(7L);
        org = save("bos_org", "name", "Org");
        customer = save("bd_customer", "name", "Customer");
        policy = policy();
        filter = new AccrualFilterParam();
        filter.setRate(new BigDecimal("5"));
    }

    private DynamicObject finBill(String billno, Date bizdate, String amount, boolean isperiod) {
        return bill("ar_finarbill", billno, org, customer, bizdate, amount, isperiod);
    }

    /**
     * The reserves by source bill number.
     */
    private static Map<String, DynamicObject> bySource(List<DynamicObject> reserves) {
        // Collectors.toMap throws IllegalStateException if two reserves share a source bill
        // number, so this also checks each source appears once.
        return reserves.stream().collect(Collectors.toMap(r -> r.getString("sourcebillno"), r -> r));
    }

    /**
     * Checks base, pre-accrual, current accrual and balance.
     */
    private static void assertAmounts(DynamicObject reserve, String... amounts) {
        String[] fields = {"baseamount", "preaccrualamt", "currentaccrualamt", "balanceamt"};
        for (int i = 0; i < fields.length; i++) {
            // compareTo rather than equals, so 25 and 25.00 count as equal; amounts follow the
            // order of fields.
            assertEquals(0, new BigDecimal(amounts[i]).compareTo(reserve.getBigDecimal(fields[i])),
                    fields[i] + " was " + reserve.getBigDecimal(fields[i]));
        }
    }

    @Test
    void firstAccrualOfReceivables() {
        DynamicObject ar1 = finBill("AR-001", date(2025, 12, 10), "1000", true);
        openingBill(policy, ar1, "30");
        settle(ar1, date(2026, 1, 15), "400");
        // Dated February, after the January period, so it is left out.
        settle(ar1, date(2026, 2, 1), "200");
        save("ap_settlerecord", "settledate", date(2026, 1, 20), "settlerelation", "arap",
                "entry", entry("e_billentity", "ar_finarbill", "billid", ar1.getPkValue(), "settleamt", new BigDecimal("100")));
        // An artransfer relation does not count as settlement, unlike the arap record above.
        save("ap_settlerecord", "settledate", date(2026, 1, 20), "settlerelation", "artransfer",
                "entry", entry("e_billentity", "ar_finarbill", "billid", ar1.getPkValue(), "settleamt", new BigDecimal("50")));
        finBill("AR-002", date(2026, 1, 5), "2000", false);

        Map<String, DynamicObject> reserves = bySource(accrue(AGEING, policy, JAN, org, true, filter));

        assertEquals(2, reserves.size());
        // Base 1000 - 400 - 100 = 500; five percent is 25, so the current accrual is 25 - 30 = -5
        // against the opening reserve.
        assertAmounts(reserves.get("AR-001"), "500", "30", "-5", "25");
        // An opening bill's reserve takes the opening reserve bill, not the receivable, as its
        // source.
        assertEquals("ar_baddebtreservebill", reserves.get("AR-001").getString("sourcebilltype"));
        assertAmounts(reserves.get("AR-002"), "2000", "0", "100", "100");
        assertEquals("ar_finarbill", reserves.get("AR-002").getString("sourcebilltype"));
    }

    @Test
    void reversalLowersEstimatedReceivable() {
        DynamicObject est = bill("ar_busbill", "EST-001", org, customer, date(2026, 1, 8), "800", false);
        reversal("EST-002", est, date(2026, 1, 25), "-300");
        // Dated February, outside January, so it does not lower the base.
        reversal("EST-003", est, date(2026, 2, 3), "-100");

        List<DynamicObject> reserves = accrue(AGEING, policy, JAN, org, true, filter);

        // EST-002 carries -300, so its unsettled balance is below zero and it is skipped;
        // EST-001's base is 800 - 300 = 500, and five percent gives 25.
        assertEquals(1, reserves.size());
        assertAmounts(reserves.get(0), "500", "0", "25", "25");
    }

    @Test
    void laterPeriodCarriesPreAccrualAndWritesOffSettledBills() {
        openingBill(policy, finBill("AR-001", date(2025, 12, 10), "1000", true), "30");
        DynamicObject ar2 = finBill("AR-002", date(2025, 12, 12), "600", true);
        openingBill(policy, ar2, "0");
        DynamicObject ar3 = finBill("AR-003", date(2026, 1, 5), "400", false);
        // January leaves balances of 50, 30 and 20 on bases 1000, 600 and 400.
        accrue(AGEING, policy, JAN, org, true, filter);
        settle(ar2, date(2026, 2, 3), "600");
        settle(ar3, date(2026, 2, 4), "400");

        Map<String, DynamicObject> reserves = bySource(accrue(AGEING, policy, FEB, org, false, filter));

        // AR-002 and AR-003 are fully settled yet still get reserves because January accrued them,
        // each writing off its whole previous accrual.
        assertEquals(3, reserves.size());
        // January accrued 20 on top of the opening 30.
        assertAmounts(reserves.get("AR-001"), "1000", "50", "0", "50");
        assertAmounts(reserves.get("AR-002"), "0", "30", "-30", "0");
        assertAmounts(reserves.get("AR-003"), "0", "20", "-20", "0");
        // A re-run of the period does not count its own saved reserves.
        assertAmounts(bySource(accrue(AGEING, policy, FEB, org, false, filter)).get("AR-003"), "0", "20", "-20", "0");
    }

    @Test
    void commonFilterScope() {
        finBill("A", date(2026, 1, 10), "100", false);
        finBill("B", date(2025, 6, 1), "100", false);
        // C's ageing date is moved into January after saving, while its business date stays in
        // February.
        finBill("C", date(2026, 2, 5), "100", false).set("acctagecalcdate", date(2026, 1, 5));
        bill("ar_finarbill", "D", org, save("bd_customer", "name", "Other"), date(2026, 1, 10), "100", false);
        finBill("E", date(2026, 1, 10), "100", false).set("asstacttype", "bd_supplier");
        filter.setBeginDate(date(2025, 12, 1));
        filter.setEndDate(date(2026, 1, 31));

        // Ageing analysis: the range on the ageing date, business date capped at period end.
        assertEquals(set("A", "D", "E"), bySource(accrue(AGEING, policy, JAN, org, true, filter)).keySet());
        // Other methods: everything up to period end.
        assertEquals(set("A", "B", "D", "E"), bySource(accrue("balancePct", policy, JAN, org, true, filter)).keySet());

        filter.setAsstactType("bd_customer");
        filter.setAsstactList(Collections.singletonList((Long) customer.getPkValue()));
        assertEquals(set("A"), bySource(accrue(AGEING, policy, JAN, org, true, filter)).keySet());
        // An empty id list keeps every customer of the type, so D returns while supplier bill E
        // stays out.
        filter.setAsstactList(Collections.emptyList());
        assertEquals(set("A", "D"), bySource(accrue(AGEING, policy, JAN, org, true, filter)).keySet());
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @Test
    void salesPctTakesReceivableAsBase() {
        DynamicObject ar1 = finBill("AR-001", date(2025, 12, 10), "1000", true);
        openingBill(policy, ar1, "30");
        settle(ar1, date(2026, 1, 15), "1000");
        settle(finBill("AR-002", date(2026, 1, 5), "500", false), date(2026, 1, 20), "200");

        Map<String, DynamicObject> reserves = bySource(accrue(AccrualMethodEnum.salesPct.name(), policy, JAN, org, true, filter));

        // Fully settled, yet sales percentage keeps it with the receivable 1000 as base: five
        // percent is 50, less the opening 30 gives 20.
        assertAmounts(reserves.get("AR-001"), "1000", "30", "20", "50");
        // The 200 settled does not lower AR-002's base of 500.
        assertAmounts(reserves.get("AR-002"), "500", "0", "25", "25");
    }

    @Test
    void sharedIdSetKeepsSourcesFromBeingGeneratedTwice() {
        openingBill(policy, finBill("AR-001", date(2025, 12, 10), "1000", true), "30");
        finBill("AR-002", date(2026, 1, 5), "2000", false);
        Set<Long> idSet = new HashSet<>();
        Long orgPk = (Long) org.getPkValue();

        assertEquals(2, new ArBillReserve("ar_finarbill", policy, JAN, orgPk, AGEING, "month", idSet, true).genBaddebtReserve(filter).size());
        // The first run added both source ids to idSet, so the second finds nothing.
        assertEquals(0, new ArBillReserve("ar_finarbill", policy, JAN, orgPk, AGEING, "month", idSet, true).genBaddebtReserve(filter).size());
    }

    @Test
    void billnoFromCodeRuleElseFromSource() {
        openingBill(policy, finBill("AR-001", date(2025, 12, 10), "1000", true), "30");
        finBill("AR-002", date(2026, 1, 5), "2000", false);

        for (DynamicObject reserve : accrue(AGEING, policy, JAN, org, true, filter)) {
            // With no code rule, the reserve takes its source's bill number.
            assertEquals(reserve.getString("sourcebillno"), reserve.getString("billno"));
        }
        CodeRuleServiceHelper.setRule("ar_baddebtreserve", "BR");
        try {
            for (DynamicObject reserve : accrue(AGEING, policy, JAN, org, true, filter)) {
                assertTrue(reserve.getString("billno").startsWith("BR"), reserve.getString("billno"));
            }
        } finally {
            // Reset in finally so the rule set here does not reach other tests.
            CodeRuleServiceHelper.setRule("ar_baddebtreserve", null);
        }
    }
}
