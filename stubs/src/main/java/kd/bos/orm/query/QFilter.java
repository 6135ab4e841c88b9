// Stand-in for the host platform's type: a query condition, evaluated on the in-memory objects.
// A path through an entry matches when any row matches; "and"/"or" combine left to right.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Paths;
import kd.bos.stub.Values;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the object matches; with an entry row given, paths through that entry read that row only. */
    public boolean test(DynamicObject obj, String entryKey, DynamicObject entryRow) {
        boolean result = testOwn(obj, entryKey, entryRow);
        for (Object[] nest : nests) {
            QFilter other = (QFilter) nest[1];
            result = "and".equals(nest[0]) ? result && other.test(obj, entryKey, entryRow)
                    : result || other.test(obj, entryKey, entryRow);
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject obj, String entryKey, DynamicObject entryRow) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(obj, entryKey, entryRow)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testOwn(DynamicObject obj, String entryKey, DynamicObject entryRow) {
        if (property.matches("-?\\d+")) {
            return matches(property);
        }
        List<Object> found = Paths.values(obj, property, entryKey, entryRow);
        if (cp.startsWith("not") || "!=".equals(cp) || "<>".equals(cp)) {
            // a negative condition holds only when no reached value breaks it
            for (Object v : found) {
                if (!matches(v)) {
                    return false;
                }
            }
            return true;
        }
        for (Object v : found) {
            if (matches(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return Values.same(actual, value);
            case "!=":
            case "<>":
                return !Values.same(actual, value);
            case ">":
                return actual != null && Values.compare(actual, value) > 0;
            case ">=":
                return actual != null && Values.compare(actual, value) >= 0;
            case "<":
                return actual != null && Values.compare(actual, value) < 0;
            case "<=":
                return actual != null && Values.compare(actual, value) <= 0;
            case "in":
                return inValues(actual);
            case "not in":
                return !inValues(actual);
            case "like":
                return actual != null && like(actual);
            case "not like":
                // A null value satisfies not like here, whereas in the SQL that the platform
                // builds from a filter, a null column satisfies neither like nor not like.
                return actual == null || !like(actual);
            case "is null":
                return actual == null || "".equals(Values.toText(actual).trim());
            case "is not null":
                return actual != null && !"".equals(Values.toText(actual).trim());
            default:
                throw new IllegalArgumentException("unknown operator: " + cp);
        }
    }

    private boolean like(Object actual) {
        // Only % acts as a wildcard here, and an underscore is quoted so it must match itself; SQL
        // LIKE, which the platform's filters become, lets an underscore match any single
        // character.
        String[] parts = String.valueOf(value).split("%", -1);
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
        }
        return Values.toText(actual).matches("(?s)" + regex);
    }

    private boolean inValues(Object actual) {
        for (Object candidate : candidates()) {
            if (Values.same(actual, candidate) && (actual != null || candidate != null)) {
                return true;
            }
        }
        return false;
    }

    private Collection<?> candidates() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long v : (long[]) value) {
                list.add(v);
            }
            return list;
        }
        return value == null ? new ArrayList<>() : Arrays.asList(value);
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
