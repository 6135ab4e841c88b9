/*
 * Maps letter-type codes to members and to localised names. Because the codes double as award
 * results, a result code can be turned straight into the matching letter type.
 */
package kd.scm.pds.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Types of letters sent to suppliers (supletterstype). The result letters share their code with the
 * award result they announce (result "1" = 中标), so fromVal also names a result.
 */
public enum PdsLettersTypeEnum {
    /** 中标 */
    WIN("1", "中标", "PdsLettersTypeEnum_0"),
    /** 候补中标 */
    CANDIDATE("2", "候补中标", "PdsLettersTypeEnum_1"),
    /** 落选 */
    LOSE("3", "落选", "PdsLettersTypeEnum_2"),
    /** 邀请 */
    INVITE("4", "邀请", "PdsLettersTypeEnum_3"),
    /** 推荐中标 */
    RECOMMEND("5", "推荐中标", "PdsLettersTypeEnum_4");

    private final String val;
    private final String name;
    private final String resKey;

    PdsLettersTypeEnum(String val, String name, String resKey) {
        this.val = val;
        this.name = name;
        this.resKey = resKey;
    }

    public String getVal() {
        return val;
    }

    /**
     * Loads the localised text on every call, with the Chinese name as the default when no
     * translation exists.
     */
    public String getName() {
        return ResManager.loadKDString(name, resKey, "scm-pds-common");
    }

    /** The type with this code; an unknown code is an error. */
    public static PdsLettersTypeEnum fromVal(String val) {
        // A null or unknown code, e.g. "6", matches no member and ends in the exception, so
        // callers must pass only codes "1" to "5".
        for (PdsLettersTypeEnum type : values()) {
            if (type.val.equals(val)) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown letters type: " + val);
    }
}
