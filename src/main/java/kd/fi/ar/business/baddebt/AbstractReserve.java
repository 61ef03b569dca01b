/*
 * Generates bad-debt reserve records of type "ar_baddebtreserve" for one organisation, policy and
 * period, working from two sources. Those sources are audited opening reserve bills
 * ("ar_baddebtreservebill") and business bills found by subclasses. genBaddebtReserve builds one
 * shared filter list and collects opening bills, including ones accrued last period that the
 * current query no longer finds. It recomputes each bill's unsettled balance from write-off or
 * settlement records dated up to period end, then turns each bill into a reserve whose pre-accrual
 * amount comes from earlier periods. Subclasses supply the date field, the opening source ids and
 * the business-bill reserves. The shared idSet keeps a source from being processed twice.
 */
package kd.fi.ar.business.baddebt;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.fi.ar.business.baddebt.info.AccrualFilterParam;
import kd.fi.ar.enums.AccrualMethodEnum;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.util.DateUtils;

import org.apache.commons.collections4.ListUtils;

/**
 * 坏账准备基类
 */
public abstract class AbstractReserve implements IReserve{
    private static final Log logger = LogFactory.getLog(AbstractReserve.class);

    /**
     * Key of the source bill entity; it selects the settlement lookup in reCalcUnsettledAmt and
     * scopes every opening-bill query.
     */
    protected String entityKey;//源单实体
    protected DynamicObject policy;//坏账计提策略
    protected DynamicObject currPeriod; //当前计提期间
    protected Long orgPk;//组织ID
    protected String method; //计提方法
    protected String frequency; //提取频率
    /**
     * When true, prePeriod stays null, so no previous-period reserves are looked up and
     * pre-accrual comes only from the opening bill's own reserve amount.
     */
    protected boolean isFirst; //是否初次计提
    protected DynamicObject prePeriod;//上一个提取期间
    /**
     * Shared with the caller and mutated by getReserve4init, so several instances can avoid
     * generating duplicate reserves across one accrual run.
     */
    protected Set<Long> idSet; //已处理的源单id

    /**
     * Captured once per instance with the time stripped, and used as both accrual date and
     * creation time on every record built.
     */
    protected Date currentDate = DateUtils.truncateDate(new Date());//计提日期
    /**
     * Metadata used to instantiate each new reserve record in buildBaseReserve.
     */
    protected MainEntityType dt = EntityMetadataCache.getDataEntityType("ar_baddebtreserve");
    /**
     * Read from the request context at construction, so the instance must be created inside a
     * request that has a current user.
     */
    protected String userID = String.valueOf(RequestContext.get().getCurrUserId());//操作人
    /**
     * Fields loaded for opening bills; buildReserve4init and buildBaseReserve read only these plus
     * the primary key.
     */
    protected String selector4init = "id, org, policytype, sourcebillno, sourcebilltype, sourcebillid,"
            + " bizdate, billstatus, asstacttype, asstact, sourcetype, currency, exchangerate,"
            + " receivableamt, unsettleamt, unsettlelocalamt, baddebtreserveamt ";

    public AbstractReserve(String entityKey, DynamicObject policy, DynamicObject currPeriod, Long orgPk, String method, String frequency, Set<Long> idSet, boolean isFirst){
        this.entityKey = entityKey;
        this.policy = policy;
        this.currPeriod = currPeriod;
        this.orgPk = orgPk;
        this.method = method;
        this.frequency = frequency;
        this.idSet = idSet;
        this.isFirst = isFirst;
        // The previous period is resolved only for non-first accruals; a null here makes getPrePks
        // return null.
        this.prePeriod = isFirst ? null : BaddebtHelper.getPrePeriod(frequency, currPeriod);
    }


    /**
     *@Description 生成准备金单
     *@param filterParam 过滤条件
     *@return java.util.List
     */
    @Override
    public List<DynamicObject> genBaddebtReserve(AccrualFilterParam filterParam) {
        List<DynamicObject> destList = new ArrayList<>();
        // One filter list is built and reused for both opening bills and business bills, so both
        // sources see the same organisation, date and counterparty scope.
        List<QFilter> commonList = getCommonFilter(filterParam,getDateField());
        //期初准备金单
        DynamicObject[] inits = findInitBill(filterParam,commonList);

        //根据期初准备金单生成的坏账准备
        List<DynamicObject> destList4init = getReserve4init(inits, filterParam);
        // Opening-bill reserves are added before business-bill ones; the order matters because
        // getReserve4init records ids in idSet first.
        if (! destList4init.isEmpty()) {
            destList.addAll(destList4init);
        }

        //业务单据生成的坏账准备
        List<DynamicObject> destList4biz = findBizBill(filterParam, commonList);
        if (! destList4biz.isEmpty()) {
            destList.addAll(destList4biz);
        }

        return destList;
    }


    /**
     * 获取基础过滤条件
     * @param filterParam 过滤参数
     * @param dateField 日期字段
     * @return List<QFilter>
     */
    protected List<QFilter> getCommonFilter(AccrualFilterParam filterParam, String dateField) {
        List<QFilter> commonList = new ArrayList<>();
        // The organisation filter is always present; every other condition depends on the method
        // and the optional parameters.
        commonList.add(new QFilter("org","=",orgPk));
        //账龄分析
        if (AccrualMethodEnum.acctAgeAnalysis.name().equals(method)) {
            //按账龄计算日期过滤时，业务日期不晚于本期期末
            if ("acctagecalcdate".equals(dateField)) {
                // With the ageing-date field, a bill dated after period end could still match a
                // date range, so business date is capped separately.
                commonList.add(new QFilter("bizdate", "<=", currPeriod.getDate("enddate")));
            }

            // Begin and end dates are applied to the subclass's date field only for ageing
            // analysis; other methods ignore the requested range and take everything up to period
            // end.
            if (filterParam.getBeginDate() != null) {
                commonList.add(new QFilter(dateField,">=", filterParam.getBeginDate()));
            }
            if(filterParam.getEndDate()!=null) {
                commonList.add(new QFilter(dateField,"<=", filterParam.getEndDate()));
            }
        }else {// 其他计提方法
            commonList.add(new QFilter("bizdate","<=", currPeriod.getDate("enddate")));
        }
        if(filterParam.getAsstactType()!=null) {
            commonList.add(new QFilter("asstacttype","=", filterParam.getAsstactType()));
        }
        // A null or empty counterparty list means no counterparty restriction rather than matching
        // nothing.
        if(filterParam.getAsstactList()!=null && !filterParam.getAsstactList().isEmpty()) {
            commonList.add(new QFilter("asstact","in", filterParam.getAsstactList()));
        }
        return commonList;
    }

    protected abstract String getDateField();


    /**
     * 查询期初准备金单，包括上期已计提而本期未查到的期初准备金单
     * @param filterParam 范围参数
     * @param commonList 基础单据查询条件
     * @return 期初准备金单
     */
    protected DynamicObject[] findInitBill(AccrualFilterParam filterParam, List<QFilter> commonList) {
        // Bills still carrying a positive balance, or all bills under the sales-percentage method.
        List<DynamicObject> inits = queryInitBill(filterParam, commonList);

        //补充上期已计提、但不在已查到的期初准备金单中的单据
        List<Long> existsPks = inits.stream().map(i -> i.getLong("id")).collect(Collectors.toList());
        List<DynamicObject> settledInits = queryPreInit(filterParam, commonList, existsPks);

        // Concatenates both lists, current bills first; the result is never null even when both
        // lists are empty.
        return ListUtils.union(inits, settledInits).toArray(new DynamicObject[]{});
    }

    /**
     * 查询有未结算余额的期初准备金单
     * @param filterParam 过滤参数
     * @param commonList 基础过滤条件
     * @return 期初准备金单
     */
    private List<DynamicObject> queryInitBill(AccrualFilterParam filterParam, List<QFilter> commonList) {
        //期初源单id
        List<Long> srcPks = getInitSrcPks(filterParam, commonList, null);

        // Null when there are no source ids; reCalcUnsettledAmt treats null as empty.
        DynamicObject[] inits = getInitBills(srcPks);

        //重算本期的未结算余额
        return reCalcUnsettledAmt(inits, false);
    }

    /**
     * 加载期初准备金单
     * @param srcPks 源单id
     * @return 期初准备金单，无源单时为null
     */
    private DynamicObject[] getInitBills(List<Long> srcPks) {
        // Returning early avoids an "in" filter on an empty list.
        if (srcPks.isEmpty()) {
            return null;
        }

        // Only audited opening bills of the policy's type for this source entity are loaded.
        Object policytypePk = policy.getDynamicObject("policytype").getPkValue();
        List<QFilter> initList = new ArrayList<>();
        initList.add(new QFilter("billstatus","=", BillStatusEnum.AUDIT.getValue()));
        initList.add(new QFilter("policytype","=", policytypePk));
        initList.add(new QFilter("sourcebilltype","=", entityKey));
        initList.add(new QFilter("sourcebillid","in", srcPks));

        return BusinessDataServiceHelper.load("ar_baddebtreservebill", selector4init, initList.toArray(new QFilter[]{}));
    }

    /**
     * Restores opening bills that carried a positive base last period but fell out of the current
     * query, for example because they were settled, so their carried reserve can be reversed.
     */
    private List<DynamicObject> queryPreInit(AccrualFilterParam filterParam, List<QFilter> commonList, List<Long> existsPks) {
        List<DynamicObject> initbills = new ArrayList<>(0);

        // Null when this is the first accrual or last period has no matching reserves.
        List<Long> prePks = getPrePks(existsPks, true);
        if (prePks != null) {
            QFilter qFilter = new QFilter("id","in", prePks);
            // The previous reserve only records the opening bill id, so the opening bills are read
            // back to reach their source bill ids for this entity.
            qFilter.and(new QFilter("sourcebilltype","=", entityKey));
            DynamicObjectCollection preInits = QueryServiceHelper.query("ar_baddebtreservebill", "sourcebillid", new QFilter[]{qFilter});
            if (! ObjectUtils.isEmpty(preInits)) {
                List<Long> preSrcPks = preInits.stream().map(p -> p.getLong("sourcebillid")).collect(Collectors.toList());

                // The previously accrued source ids go to the subclass as the third argument,
                // which decides which of them are still opening sources.
                List<Long> srcPks = getInitSrcPks(filterParam, commonList, preSrcPks);

                DynamicObject[] inits = getInitBills(srcPks);

                // Zero or negative balances are kept here, so a fully settled bill gets base zero
                // and setAmtField writes off its whole pre-accrual amount.
                initbills = reCalcUnsettledAmt(inits, true);
            }
        }

        return initbills;
    }


    /**
     * 获取期初源单id
     * @param filterParam 过滤条件
     * @param commonList 基础过滤条件
     * @param excludePks 源单id
     * @return 源单id
     */
    protected abstract List<Long> getInitSrcPks(AccrualFilterParam filterParam, List<QFilter> commonList, List<Long> excludePks);


    /**
     *@Description 获取上期已计提的源单id
     *@param existsPks 需排除的源单id
     *@param isInit 是否取期初准备金单
     *@return java.util.List，无上期或无数据时为null
     */
    protected List<Long> getPrePks(List<Long> existsPks, boolean isInit) {
        // Stays null when there is no previous period or no row matches, so callers must check for
        // null, not emptiness.
        List<Long> prePks = null;
        if (! ObjectUtils.isEmpty(prePeriod)) {
            QFilter cFilter = new QFilter("org","=", orgPk);
            cFilter.and(new QFilter("arpolicy"  ,"=", policy.getPkValue()));
            cFilter.and(new QFilter("period"    ,"=", prePeriod.getPkValue()));
            // Only reserves with a positive base last period count as accrued.
            cFilter.and(new QFilter("baseamount",">", 0));
            // With isInit the match is on reserves built from opening bills; otherwise on reserves
            // built directly from this entity's bills.
            QFilter initFilter = new QFilter("sourcebilltype","=", isInit ? "ar_baddebtreservebill" : entityKey);
            // The exclusion is skipped for a null or empty list, since "not in" with nothing to
            // exclude is not needed.
            if (! ObjectUtils.isEmpty(existsPks)) {
                initFilter.and(new QFilter("sourcebillid","not in", existsPks));
            }
            DynamicObjectCollection preAccruals = QueryServiceHelper.query("ar_baddebtreserve", "sourcebillid", new QFilter[]{cFilter, initFilter});
            if (! ObjectUtils.isEmpty(preAccruals)) {
                prePks = preAccruals.stream().map(p -> p.getLong("sourcebillid")).collect(Collectors.toList());
            }
        }
        return prePks;
    }



    /**
     *@Description 重新计算本期的未结算余额
     *@param inits 期初准备金单
     *@param containZero 是否保留余额不大于0的单据
     *@return java.util.List
     */
    private List<DynamicObject> reCalcUnsettledAmt(DynamicObject[] inits, boolean containZero) {
        List<DynamicObject> initbills = new ArrayList<>(0);
        if (!ObjectUtils.isEmpty(inits)) {
            // Every bill's source id is looked up in one batched query instead of one query per
            // bill.
            List<Long> srcPks = Stream.of(inits).map(r -> r.getLong("sourcebillid")).collect(Collectors.toList());
            Map<Long, BigDecimal> settledMap = getSettledMap(srcPks);

            for (DynamicObject init : inits) {
                Long srcPk = init.getLong("sourcebillid");
                //应收金额
                BigDecimal recAmt = init.getBigDecimal("receivableamt");
                //已结算金额
                BigDecimal value = settledMap.get(srcPk);
                // A source with no settlement rows counts as zero settled.
                BigDecimal settledAmt = value != null ? value : BigDecimal.ZERO;
                //未结算余额=应收金额-已结算金额
                BigDecimal unSettleAmt = recAmt.subtract(settledAmt.abs());
                init.set("unsettleamt", unSettleAmt);

                // The sales-percentage method bases its accrual on the receivable amount, so a
                // zero or negative balance does not drop the bill.
                if (containZero || AccrualMethodEnum.salesPct.name().equals(method)) {
                    initbills.add(init);
                } else if (unSettleAmt.compareTo(BigDecimal.ZERO) > 0) {
                    initbills.add(init);
                }
            }
        }
        return initbills;
    }

    /**
     * 获取源单截至本期期末的已结算金额
     * @param srcPks 源单id
     * @return 源单id -> 已结算金额
     */
    protected Map<Long, BigDecimal> getSettledMap(List<Long> srcPks) {
        Map<Long, BigDecimal> settledMap = new HashMap<>(0);
        // Entities other than these two get an empty map, so their unsettled balance equals
        // the receivable amount.
        if ("ar_busbill".equals(entityKey)) {//暂估应收单取冲回核销金额
            settledMap = getWoffInvoicedAmt(srcPks);
        } else if ("ar_finarbill".equals(entityKey)) {//财务应收单取结算记录
            settledMap = getSettledAmt(srcPks);
        }
        return settledMap;
    }

    /**
     * 获取截至本期期末的已审核冲回核销金额
     * @param srcPks 源单id
     * @return 源单id -> 核销金额
     */
    protected Map<Long, BigDecimal> getWoffInvoicedAmt(List<Long> srcPks) {
        Map<Long, BigDecimal> woffMap = new HashMap<>(0);

        // Only audited adjustment bills not marked as write-off business are counted; their entry
        // amounts are summed per source bill.
        QFilter fixQf = new QFilter("billstatus","=", BillStatusEnum.AUDIT.getValue());
        fixQf.and(new QFilter("isadjust", "=", true));
        fixQf.and(new QFilter("writeoffbusiness", "=", false));
        //业务日期不晚于本期期末
        QFilter qFilter = new QFilter("bizdate","<=", currPeriod.getDate("enddate"));
        qFilter.and(new QFilter("entry.e_srcbillid","in", srcPks));

        DataSet ds = null;
        try {
            ds = QueryServiceHelper.queryDataSet("baddebt.getWoffInvoicedAmt", entityKey, "entry.e_srcbillid, entry.e_recamount ",
                    new QFilter[]{fixQf, qFilter}, null);
            // Grouping on the source id yields one row per receivable, so the map gets one total
            // for each.
            ds = ds.groupBy(new String[]{"entry.e_srcbillid"}).sum("entry.e_recamount", "frecamt").finish();
            for (Iterator<Row> iterator = ds.iterator(); iterator.hasNext(); ) {
                Row data = iterator.next();
                woffMap.put(data.getLong("entry.e_srcbillid"), data.getBigDecimal("frecamt"));
            }
        } finally {
            // Closed in finally so the result set is released even if reading a row fails.
            if (ds != null) {
                ds.close();
            }
        }
        return woffMap;
    }


    /**
     *@Description 获取截至本期期末的已结算金额
     *@param srcPks 源单id
     *@return java.util.Map
     */
    protected Map<Long, BigDecimal> getSettledAmt(List<Long> srcPks) {
        Map<Long, BigDecimal> settledMap = new HashMap<>(0);

        //结算日期不晚于本期期末
        QFilter qFilter = new QFilter("settledate","<=",currPeriod.getDate("enddate"));
        List<QFilter> mFilters = new ArrayList<>(3);
        mFilters.add(qFilter);
        mFilters.add(new QFilter("billentity", "=", "ar_finarbill"));
        mFilters.add(new QFilter("mainbillid","in", srcPks));
        // Main-side receivable settlement records, where the receivable is the main bill.
        DataSet mSettleRecords = QueryServiceHelper.queryDataSet("baddebt.mainSettleRecords", "ar_settlerecord", "settlerelation,mainbillid, totalsettleamt", mFilters.toArray(new QFilter[]{}), null);

        //应付结算记录分录中的应收单
        List<QFilter> aFilters = new ArrayList<>(3);
        aFilters.add(qFilter);
        aFilters.add(new QFilter("entry.e_billentity", "=", "ar_finarbill"));
        aFilters.add(new QFilter("entry.billid", "in", srcPks));
        // Transfer records are excluded so moving money between parties does not reduce the
        // balance.
        aFilters.add(new QFilter("settlerelation","!=","artransfer"));//转款不算结算
        DataSet aSettleRecords = QueryServiceHelper.queryDataSet("baddebt.asstSettleRecords", "ap_settlerecord",
                "settlerelation,entry.billid as mainbillid, entry.settleamt as totalsettleamt", aFilters.toArray(new QFilter[]{}), null);

        try {
            // Sums both sides per receivable: 400 from receivable settlements plus 100 from
            // payable-side entries gives 500.
            DataSet settleRecords = mSettleRecords.union(aSettleRecords).groupBy(new String[]{"mainbillid"}).sum("totalsettleamt", "fsettleamt").finish();
            try {
                for (Iterator<Row> iterator = settleRecords.iterator(); iterator.hasNext();) {
                    Row data = iterator.next();
                    settledMap.put(data.getLong("mainbillid"), data.getBigDecimal("fsettleamt"));
                }
            } finally {
                if (settleRecords != null) {
                    settleRecords.close();
                }
            }
        } finally {
            // The two source sets are closed after the combined set, whether or not reading
            // succeeded.
            mSettleRecords.close();
            aSettleRecords.close();
        }

        return settledMap;
    }



    /**
     * 根据期初准备金单生成坏账准备
     * @param inits 期初准备金单
     * @return List
     */
    private List<DynamicObject> getReserve4init(DynamicObject[] inits, AccrualFilterParam filterParam) {
        List<DynamicObject> destList = new ArrayList<>();
        for (DynamicObject init : inits) {
            long srcPk = init.getLong("sourcebillid");
            //已处理的不再生成
            if (! idSet.contains(srcPk)) {
                // Rate and range come from the caller's filter and are the same for every opening
                // bill in this run.
                DynamicObject destBill = buildReserve4init(init, filterParam.getRate(), filterParam.getRange());
                destList.add(destBill);
                idSet.add(init.getLong("sourcebillid"));
            }
        }
        return destList;
    }


    /**
     * @Description 建立坏账准备
     * @param srcBill 源单，即期初的准备金单
     * @param rate 计提比例
     * @param range 范围
     * @return DynamicObject
     */
    protected DynamicObject buildReserve4init(DynamicObject srcBill, BigDecimal rate, String range) {
        DynamicObject destBill = buildBaseReserve(srcBill, rate, range);
        destBill.set("sourcebillno", srcBill.getString("sourcebillno"));
        destBill.set("receivableamt",srcBill.getBigDecimal("receivableamt"));//应收金额
        destBill.set("unsettleamt",srcBill.getBigDecimal("unsettleamt"));//未结算余额
        destBill.set("sourcetype",srcBill.getDynamicObject("sourcetype"));//原始单据类型

        //预计提金额，本期之前的累计值
        Object policytypePk = srcBill.getDynamicObject("policytype").getPkValue();
        if (isFirst) {
            // On the first accrual only the opening reserve amount counts as already accrued.
            destBill.set("preaccrualamt", srcBill.getBigDecimal("baddebtreserveamt"));
        } else {
            //本期之外累计的本期计提金额作为预计提金额
            BigDecimal preaccrualamt = getPreAccrualAmt((Long) currPeriod.getPkValue(), (Long) srcBill.getPkValue(),policytypePk);
            //期初坏账准备金额不为0时累加
            if(srcBill.getBigDecimal("baddebtreserveamt").compareTo(BigDecimal.ZERO)!=0) {
                preaccrualamt = preaccrualamt.add(srcBill.getBigDecimal("baddebtreserveamt"));
            }
            destBill.set("preaccrualamt", preaccrualamt);
        }


        //设置计提金额相关字段
        setAmtField(destBill, isFirst);

        return destBill;
    }

    protected DynamicObject buildBaseReserve(DynamicObject srcBill, BigDecimal rate, String range) {
        DynamicObject destBill = new DynamicObject(dt);

        DynamicObject org = srcBill.getDynamicObject("org");
        // Organisation is set before numbering so the code rule sees it on the record.
        destBill.set("org", org.getPkValue());//会计主体

        String billno = CodeRuleServiceHelper.getNumber("ar_baddebtreserve", destBill, org.getPkValue().toString());
        // When the code rule gives no number, the source's number is reused: an opening bill's
        // recorded source number, otherwise the bill's own number.
        if (ObjectUtils.isEmpty(billno)) {
            if ("ar_baddebtreservebill".equals(srcBill.getDataEntityType().getName())) {
                billno = srcBill.getString("sourcebillno");
            } else {
                billno = srcBill.getString("billno");
            }
        }
        destBill.set("billno", billno);
        destBill.set("billstatus", BillStatusEnum.AUDIT.getValue());//审核状态
        destBill.set("period",currPeriod.getPkValue());
        destBill.set("accrualdate",currentDate);//计提日期
        // The entity name is stored as source type, which is how getPrePks tells opening-bill
        // reserves from business-bill reserves.
        destBill.set("sourcebilltype",srcBill.getDataEntityType().getName());//原始单据类型
        destBill.set("sourcebillid",srcBill.getPkValue());//源单Id
        destBill.set("bizdate",srcBill.getDate("bizdate"));//业务日期
        destBill.set("asstacttype",srcBill.getString("asstacttype"));//辅助核算类型
        destBill.set("asstact",srcBill.getDynamicObject("asstact").getPkValue());//辅助核算项目
        destBill.set("currency",srcBill.getDynamicObject("currency").getPkValue());//币种
        destBill.set("exchangerate",srcBill.getBigDecimal("exchangerate"));//汇率
        destBill.set("accrualrate",rate);//提取比例
        destBill.set("policytype",policy.getDynamicObject("policytype").getPkValue());//坏账策略类型
        destBill.set("arpolicy",policy.getPkValue());//坏账计提策略
        destBill.set("accrualscheme",policy.getDynamicObject("accrualscheme").getPkValue());//计提方案
        destBill.set("accrualfrequency",frequency);//提取频率
        // The range string is converted by BaddebtHelper before storing.
        destBill.set("range",BaddebtHelper.getRangeValue(range));
        destBill.set("creator", Long.valueOf(userID));
        destBill.set("createtime", currentDate);

        return destBill;
    }

    /**
     *@Description 获取本期以外的本期计提金额累计值
     *@param currPeriodPk 当前期间
     *@param srcPk 源单id
     *@param policytypePk 策略类型
     *@return java.math.BigDecimal
     */
    protected BigDecimal getPreAccrualAmt(long currPeriodPk, long srcPk, Object policytypePk) {
        BigDecimal sumCurrentAmt = BigDecimal.ZERO;

        //期初单据改用对应期初准备金单的id
        DynamicObject obj = QueryServiceHelper.queryOne(entityKey, "isperiod",
                new QFilter[]{new QFilter("id", "=", srcPk)});
        if (! ObjectUtils.isEmpty(obj) && obj.getBoolean("isperiod")) {
            DynamicObject init = QueryServiceHelper.queryOne("ar_baddebtreservebill", "id",
                    new QFilter[]{new QFilter("sourcebillid", "=", srcPk)});
            if (! ObjectUtils.isEmpty(init)) {
                srcPk = init.getLong("id");
            }
        }

        QFilter qFilter = new QFilter("sourcebillid","=", srcPk);
        qFilter.and(new QFilter("policytype","=", policytypePk));
        // The current period is excluded so re-running an accrual does not count its own earlier
        // output.
        qFilter.and(new QFilter("period","!=", currPeriodPk));//排除本期
        DataSet ds = null;
        try {
            ds = QueryServiceHelper.queryDataSet("ar.AccrualImpl.getPreAccrualAmt", "ar_baddebtreserve", "sourcebillid, currentaccrualamt",
                    new QFilter[]{qFilter }, null);
            // Grouping on a single source id leaves at most one row, so the loop keeps that sum;
            // with no rows the result stays zero.
            ds = ds.groupBy(new String[]{"sourcebillid"}).sum("currentaccrualamt").finish();
            for (Iterator<Row> iterator = ds.iterator(); iterator.hasNext(); ) {
                Row data = iterator.next();
                sumCurrentAmt = data.getBigDecimal("currentaccrualamt");
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        return sumCurrentAmt;
    }


    /**
     * @Description 计算计提金额等并设置字段
     * @param isCurrent
     * @return void
     */
    protected void setAmtField(DynamicObject destBill, boolean isCurrent) {
        //基础金额
        if (AccrualMethodEnum.salesPct.name().equals(method)) {
            // Sales-percentage accrues on the full receivable; other methods accrue on the
            // unsettled balance.
            destBill.set("baseamount", destBill.getBigDecimal("receivableamt"));
        } else {
            destBill.set("baseamount", destBill.getBigDecimal("unsettleamt"));
        }
        //累计计提金额=基础金额*计提比例
        destBill.set("accruedamt", destBill.getBigDecimal("baseamount").multiply(destBill.getBigDecimal("accrualrate")).divide(new BigDecimal(100)));
        //本期计提金额=累计计提金额-预计提金额
        destBill.set("currentaccrualamt",destBill.getBigDecimal("accruedamt").subtract(destBill.getBigDecimal("preaccrualamt")));
        // Example: accrued 100 with pre-accrual 70 gives 30 as an addition; with pre-accrual 120
        // it gives -20, recorded as a write-off of 20.
        BigDecimal currentAmt = destBill.getBigDecimal("currentaccrualamt");
        if (currentAmt.compareTo(BigDecimal.ZERO) > 0) {
            destBill.set("additionalamt", currentAmt);
        } else {
            destBill.set("writeoffamt", currentAmt.negate());
        }
        //坏账准备余额=预计提金额+本期计提金额-本期转销金额
        destBill.set("balanceamt",destBill.getBigDecimal("preaccrualamt").add(destBill.getBigDecimal("additionalamt")).subtract(destBill.getBigDecimal("writeoffamt")));
    }


    /**
     * 根据业务单据生成坏账准备
     * @param filterParam
     * @param commonList
     * @return
     */
    protected abstract List<DynamicObject> findBizBill(AccrualFilterParam filterParam, List<QFilter> commonList);


    /**
     *@Description 将List<String>转换成List<Long>
     *@param list  字符串数组
     *@return java.util.List 长整型数组
     */
    protected List<Long> convertToLongList(List<String> list) {
        // Each string must parse as a long, or Long.valueOf throws NumberFormatException.
        List<Long> longList = new ArrayList<>(list.size());
        for (String item : list) {
            longList.add(Long.valueOf(item));
        }
        return longList;
    }
}
