/*
 * Three-step business status codes ("A", "B", "C") that flow rows and node bills move through;
 * getVal gives the stored code.
 */
package kd.scm.src.common.enums;

/**
 * Business status of a sourcing bill and of its flow nodes (bizstatus, flowbizstatus, subflowbizstatus).
 */
public enum SrcBizStatusEnum {
    /** 未开始 */
    NOTSTART("A"),
    /** 处理中 */
    PROCESSING("B"),
    /** 已处理 */
    HANDLED("C");

    private final String val;

    SrcBizStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
