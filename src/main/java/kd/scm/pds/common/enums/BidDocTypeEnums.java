/*
 * Maps bid-document type codes to display names, loaded from the scm-pds-common resources with the
 * Chinese text as the default.
 */
package kd.scm.pds.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Types of bid documents (packfiletype).
 */
public enum BidDocTypeEnums {
    /** 技术标 */
    TECHNICAL("1", "技术标", "BidDocTypeEnums_0"),
    /** 商务标 */
    BUSINESS("2", "商务标", "BidDocTypeEnums_1"),
    /** 技术商务标 */
    TECHNICAL_BUSINESS("3", "技术商务标", "BidDocTypeEnums_2");

    private final String value;
    private final String name;
    private final String resKey;

    BidDocTypeEnums(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    /** The name of the document type with this code; an unknown code is returned as it is. */
    public static String getBidDocTypeName(String value) {
        // Searches the members in order; "2" gives the business-bid name, while "9" comes back as
        // "9" and a null code comes back as null.
        for (BidDocTypeEnums type : values()) {
            if (type.value.equals(value)) {
                return ResManager.loadKDString(type.name, type.resKey, "scm-pds-common");
            }
        }
        return value;
    }
}
