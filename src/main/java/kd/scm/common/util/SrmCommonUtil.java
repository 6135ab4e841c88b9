/*
 * Reads an object's primary key as a long, whether it is stored as a number or as text.
 */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Common helpers of the SRM applications.
 */
public class SrmCommonUtil {

    /** The primary key of the object as a long; 0 when there is no object or no key. */
    public static long getPkValue(DynamicObject obj) {
        if (obj == null || obj.getPkValue() == null) {
            return 0L;
        }
        Object pk = obj.getPkValue();
        // Numeric keys are narrowed with longValue; text keys are trimmed and parsed, e.g. " 42 "
        // gives 42, blank text gives 0, and non-numeric text throws NumberFormatException.
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String text = pk.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }
}
