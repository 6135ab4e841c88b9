/*
 * Maps the submitted and audited states to the codes stored in billstatus; the flow helper writes
 * SUBMIT's code as a node's flow bill status on submit.
 */
package kd.scm.src.common.enums;

/**
 * Bill status codes (billstatus) of sourcing bills: "B" submitted, "C" audited.
 */
public enum SrcProjectEnum {
    /** 已提交 */
    SUBMIT("B"),
    /** 已审核 */
    AUDIT("C");

    private final String code;

    SrcProjectEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
