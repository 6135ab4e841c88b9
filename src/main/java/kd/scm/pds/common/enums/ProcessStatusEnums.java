/*
 * Holds the stored code of the in-progress business status, for comparing with a bill's bizstatus.
 */
package kd.scm.pds.common.enums;

/**
 * Process status of a bill (bizstatus).
 */
public enum ProcessStatusEnums {
    /** 进行中 */
    PROCESSING("B");

    private final String value;

    ProcessStatusEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
