package kd.fi.ar.enums;

/**
 * 计提方法；其他方法按余额计提
 */
public enum AccrualMethodEnum {
    acctAgeAnalysis, //账龄分析法
    salesPct //销货百分比法
}
