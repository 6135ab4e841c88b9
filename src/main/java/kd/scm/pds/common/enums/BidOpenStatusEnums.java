/*
 * Stored codes of the opening stages, from not opened through the technical and business parts to
 * fully opened; compare them through getValue.
 */
package kd.scm.pds.common.enums;

/**
 * Opening status of a project / decision (openstatus).
 */
public enum BidOpenStatusEnums {
    /** 未开标 */
    NOOPEN("1"),
    /** 技术标已开标 */
    TECOPEN("2"),
    /** 商务标已开标 */
    BIZOPEN("3"),
    /** 已开标 */
    OPEN("4");

    private final String value;

    BidOpenStatusEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
