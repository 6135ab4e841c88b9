/*
 * Lists the sourcing states, each with a stored code, a default display text and a resource key.
 * fromCode turns a stored code back into its constant, and getContent gives the localised text to
 * show.
 */
package kd.scm.src.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 寻源来源状态: the sourcing state codes kept comma-separated in a project's sourcestate, with the
 * display text written to sourcestateprint.
 */
public enum SrcSourceStateEnum {
    /** 未寻源 */
    NOTSOURCED("1", "未寻源", "SrcSourceStateEnum_0"),
    /** 寻源中 */
    SOURCING("2", "寻源中", "SrcSourceStateEnum_1"),
    /** 已寻源 */
    SOURCED("3", "已寻源", "SrcSourceStateEnum_2");

    private final String code;
    private final String content;
    private final String resKey;

    SrcSourceStateEnum(String code, String content, String resKey) {
        this.code = code;
        this.content = content;
        this.resKey = resKey;
    }

    public String getContent() {
        // The text is loaded under resKey from the scm-src-common resources, with content as the
        // default text.
        return ResManager.loadKDString(content, resKey, "scm-src-common");
    }

    /** The state with this code; an unknown code is an error. */
    public static SrcSourceStateEnum fromCode(String code) {
        // A linear search over the three constants. A null or unlisted code matches nothing and
        // ends in the exception, so callers must pass one of the defined codes.
        for (SrcSourceStateEnum state : values()) {
            if (state.code.equals(code)) {
                return state;
            }
        }
        throw new IllegalArgumentException("unknown source state code: " + code);
    }
}
