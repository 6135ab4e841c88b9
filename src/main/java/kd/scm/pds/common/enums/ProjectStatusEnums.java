/*
 * Stored one-letter codes of purchase-list progress, from awaiting quotes through opened to
 * decided; getValue is compared with the row's status.
 */
package kd.scm.pds.common.enums;

/**
 * Progress status of a purchase-list entry (entrystatus) and of an invitation letter (cfmstatus, "A" = 未决策).
 */
public enum ProjectStatusEnums {
    /** 待报价 */
    TOQUOTE("B"),
    /** 已开标 */
    OPENED("C"),
    /** 已决策 */
    DECIDED("D");

    private final String value;

    ProjectStatusEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
