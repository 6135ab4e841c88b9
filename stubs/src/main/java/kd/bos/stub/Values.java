// Stand-in internals for the host platform: value conversions and comparisons shared by objects, filters and queries.
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private Values() {
    }

    public static String toText(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(DATE_FORMAT).format((Date) value);
        }
        return value.toString();
    }

    public static long toLong(Object value) {
        return toDecimal(value).longValue();
    }

    public static BigDecimal toDecimal(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("not a number: " + text);
        }
    }

    public static boolean toBoolean(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? DATE_FORMAT : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text);
        }
    }

    public static boolean isBlankId(Object id) {
        if (id == null) {
            return true;
        }
        String text = id.toString().trim();
        return text.isEmpty() || "0".equals(text);
    }

    /** The value a comparison uses: a reference compares by its id, a flag as "1"/"0", a char as text. */
    public static Object comparable(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean || value instanceof Character || value instanceof Date) {
            return value instanceof Date ? ((Date) value).getTime() : toText(value);
        }
        return value;
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (!text.isEmpty() && text.matches("-?\\d+(\\.\\d+)?")) {
                return new BigDecimal(text);
            }
        }
        return null;
    }

    /** Equality as a query sees it: numbers by value, an unset value equal to 0 or "". */
    public static boolean same(Object a, Object b) {
        a = comparable(a);
        b = comparable(b);
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other == null || "".equals(other.toString().trim()) || isZeroNumber(other);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static boolean isZeroNumber(Object value) {
        BigDecimal n = number(value);
        return n != null && n.signum() == 0;
    }

    /** Ordering as a query sees it; an unset value sorts first. */
    public static int compare(Object a, Object b) {
        a = comparable(a);
        b = comparable(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Long && b instanceof String) {
            Date date = toDate(b);
            return Long.compare((Long) a, date.getTime());
        }
        return a.toString().compareTo(b.toString());
    }
}
