/*
 * Stored codes of the award results that have a member here; the codes are not contiguous, so a
 * member cannot be looked up by its position.
 */
package kd.scm.pds.common.enums;

/**
 * Award result of a purchase-list entry or assessment row (result, sysresult). "1" is the winning result the callers compare with.
 */
public enum ResultStatusEnums {
    /** 中标 */
    WIN("1"),
    /** 落选 */
    LOSE("3"),
    /** 不推荐 */
    NOTRECOMMEND("4"),
    /** 资审不通过 */
    NOPASSAPTITUDE("6");

    private final String value;

    ResultStatusEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
