/*
 * Maps the two bill statuses named here to the one-letter codes stored on bills; getVal gives the
 * code to compare or write.
 */
package kd.scm.common.enums;

/**
 * Bill status (billstatus / status): "A" saved, "C" audited. Submitted ("B") is written by the host's
 * submit operation and is not named here.
 */
public enum BillStatusEnum {
    /** 暂存 */
    SAVE("A"),
    /** 已审核 */
    AUDIT("C");

    /**
     * Set once per member and never changed.
     */
    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
