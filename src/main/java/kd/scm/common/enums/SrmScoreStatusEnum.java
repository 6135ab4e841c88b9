/*
 * Holds the stored code of the scored business status; callers compare getValue with a bill's
 * bizstatus text.
 */
package kd.scm.common.enums;

/**
 * Business status of a scoring task bill (bizstatus); "E" is a separate status the callers compare
 * with directly.
 */
public enum SrmScoreStatusEnum {
    /** 已评分 */
    SCORED("C");

    private final String value;

    SrmScoreStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
