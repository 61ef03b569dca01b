/*
 * Static helpers for bad-debt accrual: finding the accrual period before a given one and turning a
 * null range into an empty string.
 */
package kd.fi.ar.business.baddebt;

import java.util.Calendar;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 坏账准备工具
 */
public class BaddebtHelper {

    /**
     * 获取上一个提取期间
     * @param frequency 提取频率：month、quarter、year
     * @param currPeriod 当前期间
     * @return 开始日期早1、3或12个月的期间，无则为null
     */
    public static DynamicObject getPrePeriod(String frequency, DynamicObject currPeriod) {
        int months;
        if ("month".equals(frequency)) {
            months = 1;
        } else if ("quarter".equals(frequency)) {
            months = 3;
        } else if ("year".equals(frequency)) {
            months = 12;
        } else {
            // An unknown or null frequency returns null without querying.
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(currPeriod.getDate("begindate"));
        cal.add(Calendar.MONTH, -months);
        // Matches the exact begin date, so December 2030 with quarter steps back to 1 September
        // 2030; starting from the first of a month avoids month-end clamping.
        return QueryServiceHelper.queryOne("bd_period", "id, begindate, enddate",
                new QFilter[]{new QFilter("begindate", "=", cal.getTime())});
    }

    /**
     * 获取范围字段的值
     * @param range 范围
     * @return 范围，无则为空字符串
     */
    public static String getRangeValue(String range) {
        return range == null ? "" : range;
    }
}
