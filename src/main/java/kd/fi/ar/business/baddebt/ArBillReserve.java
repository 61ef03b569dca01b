/*
 * Builds bad-debt reserve records for one bill entity, receivables or estimated receivables, on
 * top of the shared reserve logic it extends. findBizBill loads audited bills under the caller's
 * common filters and drops ids already in idSet. It then sums each bill's settlements and makes a
 * reserve per remaining bill with its receivable, unsettled balance and previous accrual.
 * getInitSrcPks finds the opening bills of the same entity. The idSet is shared across instances
 * and grows as reserves are built, so a later instance holding the same set skips sources an
 * earlier one already handled.
 */
package kd.fi.ar.business.baddebt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.business.baddebt.info.AccrualFilterParam;
import kd.fi.ar.enums.AccrualMethodEnum;
import kd.fi.arapcommon.enums.BillStatusEnum;

/**
 * 应收单（ar_finarbill）与暂估应收单（ar_busbill）的坏账准备
 */
public class ArBillReserve extends AbstractReserve {

    public ArBillReserve(String entityKey, DynamicObject policy, DynamicObject currPeriod, Long orgPk, String method, String frequency, Set<Long> idSet, boolean isFirst) {
        super(entityKey, policy, currPeriod, orgPk, method, frequency, idSet, isFirst);
    }

    /**
     * 账龄计算日期
     */
    @Override
    protected String getDateField() {
        return "acctagecalcdate";
    }

    /**
     * 获取期初源单id
     * @param filterParam 过滤条件
     * @param commonList 基础过滤条件
     * @param pks 不为null时只取其中的源单id
     * @return 源单id
     */
    @Override
    protected List<Long> getInitSrcPks(AccrualFilterParam filterParam, List<QFilter> commonList, List<Long> pks) {
        // Copied so the added opening-bill and id conditions stay out of the caller's list.
        List<QFilter> filters = new ArrayList<>(commonList);
        filters.add(new QFilter("isperiod", "=", true));
        if (pks != null) {
            // Applied only when pks is given; a null pks keeps every opening bill that passes the
            // other filters.
            filters.add(new QFilter("id", "in", pks));
        }
        return QueryServiceHelper.query(entityKey, "id", filters.toArray(new QFilter[]{}))
                .stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 根据已审核的业务单据生成坏账准备
     * @param filterParam 过滤条件
     * @param commonList 基础过滤条件
     * @return List
     */
    @Override
    protected List<DynamicObject> findBizBill(AccrualFilterParam filterParam, List<QFilter> commonList) {
        List<DynamicObject> destList = new ArrayList<>();
        List<QFilter> filters = new ArrayList<>(commonList);
        filters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        // Bills already processed, such as opening sources, are skipped.
        String selector = "id, billno, org, bizdate, asstacttype, asstact, currency, exchangerate, recamount";
        List<DynamicObject> bills = Stream.of(BusinessDataServiceHelper.load(entityKey, selector, filters.toArray(new QFilter[]{})))
                .filter(b -> !idSet.contains(b.getPkValue())).collect(Collectors.toList());
        if (bills.isEmpty()) {
            return destList;
        }

        List<Long> srcPks = bills.stream().map(b -> (Long) b.getPkValue()).collect(Collectors.toList());
        Map<Long, BigDecimal> settledMap = getSettledMap(srcPks);
        //上期已计提的源单，余额为0时仍生成以转销
        List<Long> prePks = getPrePks(null, false);
        Object policytypePk = policy.getDynamicObject("policytype").getPkValue();
        for (DynamicObject bill : bills) {
            Long srcPk = (Long) bill.getPkValue();
            BigDecimal recAmt = bill.getBigDecimal("recamount");
            BigDecimal settledAmt = settledMap.getOrDefault(srcPk, BigDecimal.ZERO);
            //未结算余额=应收金额-已结算金额
            BigDecimal unSettleAmt = recAmt.subtract(settledAmt.abs());
            // A bill with nothing left is skipped unless the method is sales percentage or the
            // bill was accrued last period; a null prePks counts as no earlier sources.
            if (unSettleAmt.compareTo(BigDecimal.ZERO) <= 0 && !AccrualMethodEnum.salesPct.name().equals(method)
                    && (prePks == null || !prePks.contains(srcPk))) {
                continue;
            }

            DynamicObject destBill = buildBaseReserve(bill, filterParam.getRate(), filterParam.getRange());
            destBill.set("sourcebillno", bill.getString("billno"));
            destBill.set("receivableamt", recAmt);//应收金额
            destBill.set("unsettleamt", unSettleAmt);//未结算余额
            // A first accrual starts from zero; later periods look up the earlier accrual by
            // current period, source bill and policy type.
            destBill.set("preaccrualamt", isFirst ? BigDecimal.ZERO
                    : getPreAccrualAmt((Long) currPeriod.getPkValue(), srcPk, policytypePk));
            setAmtField(destBill, isFirst);
            destList.add(destBill);
            // Added only once the reserve is built, so skipped bills stay open to a later instance
            // sharing the set.
            idSet.add(srcPk);
        }
        return destList;
    }
}
