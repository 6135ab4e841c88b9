/*
 * Stored codes of the negotiation ways: online, or offline by material or by package. getValue is
 * compared with negotiatetype.
 */
package kd.scm.pds.common.enums;

/**
 * Negotiation way of a negotiation bill (negotiatetype).
 */
public enum SrcNegotiatetypeEnums {
    /** 线上议价 */
    ONLINE("1"),
    /** 线下议价（按物料） */
    OFFLINE_PURLIST("2"),
    /** 线下议价（按标段） */
    OFFLINE_PACKAGE("3");

    private final String value;

    SrcNegotiatetypeEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
