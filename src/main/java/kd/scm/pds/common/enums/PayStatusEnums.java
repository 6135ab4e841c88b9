/*
 * Stored one-letter codes of the states a fee row moves through once submitted; callers compare
 * getValue with the row's status.
 */
package kd.scm.pds.common.enums;

/**
 * Status of a fee (payment) detail row.
 */
public enum PayStatusEnums {
    /** 已提交（未确认） */
    NOCONFIRM("B"),
    /** 已确认 */
    CONFIRMED("C"),
    /** 已退还 */
    RETURNED("D"),
    /** 已转移 */
    TRANSFERED("E"),
    /** 已结余 */
    CARRYOVER("F");

    private final String value;

    PayStatusEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
