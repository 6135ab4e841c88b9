// Stand-in internals for the host platform: runs a query on the store and gives flat rows named by the
// selected path or its alias, one row per entry row when a field of an entry is selected.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Query {
    private Query() {
    }

    /** The stored objects of an entity that match all filters, in store order (stored instances). */
    public static List<DynamicObject> matching(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : Store.rows(entity)) {
            if (QFilter.testAll(filters, obj, null, null)) {
                found.add(obj);
            }
        }
        return found;
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        List<String[]> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String alias = parts.length > 2 && "as".equalsIgnoreCase(parts[1]) ? parts[2]
                    : parts.length > 1 ? parts[1] : parts[0];
            fields.add(new String[] {parts[0], alias});
        }
        MainEntityType type = MainEntityType.of(entity);
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject obj : matching(entity, filters)) {
            String entryKey = entryKey(obj, fields);
            if (entryKey == null) {
                rows.add(flat(type, obj, fields, null, null));
                continue;
            }
            for (DynamicObject row : obj.getDynamicObjectCollection(entryKey)) {
                if (QFilter.testAll(filters, obj, entryKey, row)) {
                    rows.add(flat(type, obj, fields, entryKey, row));
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(order(orderBy));
        }
        if (top > 0 && rows.size() > top) {
            rows = rows.subList(0, top);
        }
        return new DynamicObjectCollection(type, null, rows);
    }

    /** The entry whose rows a query runs over: the first selected path that goes through an entry. */
    private static String entryKey(DynamicObject obj, List<String[]> fields) {
        for (String[] field : fields) {
            int dot = field[0].indexOf('.');
            if (dot > 0 && obj.get(field[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                return field[0].substring(0, dot);
            }
        }
        return null;
    }

    private static DynamicObject flat(MainEntityType type, DynamicObject obj, List<String[]> fields,
            String entryKey, DynamicObject row) {
        DynamicObject flat = new DynamicObject(type);
        flat.getValues().clear();
        for (String[] field : fields) {
            Object value = Paths.first(obj, field[0], entryKey, row);
            // an unset reference's id reads as 0, as the host's flat query rows give it
            flat.getValues().put(field[1], value == null && field[0].endsWith(".id") ? 0L : value);
        }
        return flat;
    }

    public static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<DynamicObject> next = (a, b) -> Values.compare(Paths.first(a, field, null, null),
                    Paths.first(b, field, null, null));
            next = desc ? next.reversed() : next;
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        return comparator;
    }
}
