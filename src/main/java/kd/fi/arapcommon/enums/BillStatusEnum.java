/*
 * Bill status codes; AUDIT's code "C" filters audited bills in reserve generation.
 */
package kd.fi.arapcommon.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {
    AUDIT("C"); //已审核

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
