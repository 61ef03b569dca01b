/*
 * Mutable holder of the filter and rate settings a caller fills before accrual; any field may stay
 * null, and no value is checked here.
 */
package kd.fi.ar.business.baddebt.info;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * 计提过滤参数
 */
public class AccrualFilterParam {
    private Date beginDate; //开始日期
    private Date endDate; //结束日期
    private String asstactType; //往来类型
    /**
     * With a customer type set, a list of ids narrows to those customers, while an empty list
     * keeps all of that type.
     */
    private List<Long> asstactList; //往来户id
    /**
     * Five means five percent: a base of 2000 accrues 100.
     */
    private BigDecimal rate; //计提比例（百分比）
    private String range; //范围

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getAsstactType() {
        return asstactType;
    }

    public void setAsstactType(String asstactType) {
        this.asstactType = asstactType;
    }

    public List<Long> getAsstactList() {
        return asstactList;
    }

    public void setAsstactList(List<Long> asstactList) {
        this.asstactList = asstactList;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }
}
