// Stand-in internals for the host platform: reads the values a property path reaches in an object,
// walking references (resolved from the store) and entries (every row, or the one row a query is on).
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Paths {
    private Paths() {
    }

    public static List<Object> values(DynamicObject obj, String path, String entryKey, DynamicObject entryRow) {
        if (entryRow != null && path.startsWith(entryKey + ".")) {
            return values(entryRow, path.substring(entryKey.length() + 1));
        }
        return values(obj, path);
    }

    public static List<Object> values(DynamicObject obj, String path) {
        if (obj == null) {
            return Collections.singletonList(null);
        }
        if ("fid".equals(path)) {
            return leaf(obj.getPkValue()); // the primary key's column
        }
        if (obj.containsProperty(path)) {
            return leaf(obj.get(path));
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return leaf(obj.get(path));
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object value = obj.get(head);
        if (value instanceof DynamicObjectCollection) {
            List<Object> found = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                found.addAll(values(row, rest));
            }
            return found.isEmpty() ? Collections.singletonList(null) : found;
        }
        if ("id".equals(rest) && value != null && !(value instanceof DynamicObject)) {
            return leaf(value);
        }
        return values(obj.getDynamicObject(head), rest);
    }

    /** A multi-select reference reaches the ids of its rows; any other value reaches itself. */
    private static List<Object> leaf(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                Object id = row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row.getPkValue();
                ids.add(id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id);
            }
            return ids.isEmpty() ? Collections.singletonList(null) : ids;
        }
        return Collections.singletonList(value);
    }

    /** The first value a path reaches, a reference given as its id. */
    public static Object first(DynamicObject obj, String path, String entryKey, DynamicObject entryRow) {
        Object value = values(obj, path, entryKey, entryRow).get(0);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
