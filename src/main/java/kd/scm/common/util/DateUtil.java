/*
 * Shifts a date by whole months with a Calendar in the default time zone and locale.
 */
package kd.scm.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic.
 */
public class DateUtil {

    /** The date moved by the given number of months (negative moves back). */
    public static Date addMonth(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar clamps the day to the end of the target month, e.g. 31 January plus 1 gives 28
        // February in a non-leap year.
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }
}
