/*
 * Decides whether a required component field has been filled in, judging only by the runtime type
 * of the value.
 */
package kd.scm.pds.common.util;

import java.math.BigDecimal;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Checks on the values of component (purchase-list) fields.
 */
public class PdsCompConfigUtil {

    /**
     * Whether a required field holds a value: not null, not blank text, not a zero number (a rate or
     * amount of 0 counts as not entered), not an empty reference or collection.
     *
     * @param value the field value
     * @param fieldKey the field it was read from; the value is judged by its type
     */
    public static boolean isValidate(Object value, String fieldKey) {
        boolean valid;
        if (value == null) {
            valid = false;
        } else if (value instanceof String) {
            valid = ((String) value).trim().length() > 0;
        } else if (value instanceof BigDecimal) {
            // compareTo ignores scale, so 0.00 and 0 both count as not entered, while 0.01 counts.
            valid = ((BigDecimal) value).compareTo(BigDecimal.ZERO) != 0;
        } else if (value instanceof Number) {
            valid = ((Number) value).doubleValue() != 0d;
        } else if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            // A reference counts only when its key is present and its text is not "0".
            valid = pk != null && !"0".equals(String.valueOf(pk));
        } else if (value instanceof Collection) {
            valid = !((Collection<?>) value).isEmpty();
        } else {
            // Any other type, such as a Boolean or a date, counts as entered, so a false flag
            // still passes.
            valid = true;
        }
        return valid;
    }
}
