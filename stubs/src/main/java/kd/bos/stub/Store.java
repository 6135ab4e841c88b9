// Stand-in internals for the host platform: the one in-memory data store of this JVM (entity key -> rows by id).
// Objects are stored as copies; references inside them are kept as id-only references and resolved on read.
package kd.bos.stub;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public final class Store {
    private static Map<String, Map<Object, DynamicObject>> data = new LinkedHashMap<>();
    private static long nextId = 1000000L;

    /**
     * Keys the host keeps in another key's table, key -> the table's key, so that both keys serve one set of rows:
     * a row is kept once, under the key it was saved with; the table's key sees it too (rows, stored, get), and a
     * save or removal under the table's key changes it where it is kept. A key "entity.entry" stands for the rows of
     * that entry of the entity's objects, seen as rows of the table. A decision notice is a source-notice row, told
     * apart by its entitykey; the rows of the standard purchase-list component are purchase-list (F7) rows.
     */
    private static final Map<String, String> SHARED = Map.of("src_decisionnotice", "src_sourcenotice",
            "src_purlist_stand.entryentity", "src_purlistf7");

    private Store() {
    }

    public static synchronized void clear() {
        data = new LinkedHashMap<>();
    }

    public static synchronized long newId() {
        return nextId++;
    }

    public static synchronized void seenId(Object id) {
        if (id instanceof Long && (Long) id >= nextId) {
            nextId = (Long) id + 1;
        }
    }

    public static synchronized Map<String, Map<Object, DynamicObject>> all() {
        return data;
    }

    public static synchronized Collection<DynamicObject> rows(String entity) {
        List<DynamicObject> found = new ArrayList<>();
        for (String key : keys(entity)) {
            Map<Object, DynamicObject> rows = kept(key, entity);
            if (rows != null) {
                found.addAll(rows.values());
            }
        }
        return found;
    }

    /** The entity and the keys kept in its table (see SHARED). */
    private static List<String> keys(String entity) {
        List<String> keys = new ArrayList<>(List.of(entity));
        SHARED.forEach((key, table) -> {
            if (table.equals(entity)) {
                keys.add(key);
            }
        });
        return keys;
    }

    /** The rows, of the entity or of a key kept in its table, that hold that id; null when none does. */
    private static Map<Object, DynamicObject> home(String entity, Object id) {
        for (String key : keys(entity)) {
            Map<Object, DynamicObject> rows = kept(key, entity);
            if (rows != null && rows.containsKey(key(id))) {
                return rows;
            }
        }
        return null;
    }

    /** The rows kept under a key of the table (see SHARED), by id; null when there are none. */
    private static Map<Object, DynamicObject> kept(String key, String table) {
        int dot = key.indexOf('.');
        return dot < 0 ? data.get(key) : new EntryRows(key.substring(0, dot), key.substring(dot + 1), table);
    }

    /** The stored object of that entity with that id, or null; the stored instance itself (not to be changed). */
    public static synchronized DynamicObject stored(String entity, Object id) {
        Map<Object, DynamicObject> rows = home(entity, id);
        return rows == null ? null : rows.get(key(id));
    }

    public static synchronized DynamicObject get(String entity, Object id) {
        DynamicObject found = stored(entity, id);
        return found == null ? null : copy(found, null);
    }

    /** A copy of the stored object with that id, in whatever entity it is. */
    public static synchronized DynamicObject findById(Object id) {
        Object key = key(id);
        for (Map<Object, DynamicObject> rows : data.values()) {
            DynamicObject found = rows.get(key);
            if (found != null) {
                return copy(found, null);
            }
        }
        return null;
    }

    public static synchronized String entityOf(Object id) {
        Object key = key(id);
        for (Map.Entry<String, Map<Object, DynamicObject>> rows : data.entrySet()) {
            if (rows.getValue().containsKey(key)) {
                return rows.getKey();
            }
        }
        return null;
    }

    /**
     * Saves the object: gives it and its new entry rows fresh ids, then stores a copy. An object loaded with a
     * field list saves only those fields and the ones set since, as the host saves only what it loaded.
     */
    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        String entity = obj.getDataEntityType().getName();
        DynamicObject copy = stored(obj);
        DynamicObject old = stored(entity, obj.getPkValue());
        if (obj.getLoadedFields() != null && old != null) {
            DynamicObject merged = copy(old, null, true);
            for (String field : obj.getLoadedFields()) {
                if (copy.containsProperty(field)) {
                    merged.getValues().put(field, copy.getValues().get(field));
                }
            }
            copy = merged;
        }
        Map<Object, DynamicObject> rows = home(entity, obj.getPkValue());
        (rows != null ? rows : data.computeIfAbsent(entity, k -> new LinkedHashMap<>())).put(key(obj.getPkValue()), copy);
    }

    /** Marks loaded copies as partial when a field list names their fields (the top-level names in it). */
    public static List<DynamicObject> partial(List<DynamicObject> objs, String selectFields) {
        if (selectFields == null || selectFields.trim().isEmpty() || selectFields.contains("*")) {
            return objs;
        }
        for (DynamicObject obj : objs) {
            java.util.Set<String> fields = new java.util.HashSet<>();
            for (String field : selectFields.split(",")) {
                String name = field.trim().split("\\s+")[0];
                fields.add(name.contains(".") ? name.substring(0, name.indexOf('.')) : name);
            }
            obj.setLoadedFields(fields);
        }
        return objs;
    }

    public static synchronized boolean remove(String entity, Object id) {
        Map<Object, DynamicObject> rows = home(entity, id);
        return rows != null && rows.remove(key(id)) != null;
    }

    public static Object key(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) id);
        }
        return id;
    }

    private static void assignIds(DynamicObject obj) {
        if (Values.isBlankId(obj.getPkValue())) {
            obj.getValues().put("id", newId());
        } else {
            seenId(key(obj.getPkValue()));
        }
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection && !(value instanceof MulBasedataDynamicObjectCollection)) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        data.forEach((entity, rows) -> {
            Map<Object, DynamicObject> copied = new LinkedHashMap<>();
            rows.forEach((id, row) -> copied.put(id, copy(row, null)));
            copy.put(entity, copied);
        });
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        data = snapshot;
    }

    /** A full copy of an object: its entries copied row by row, its references copied as they are. */
    public static DynamicObject copy(DynamicObject source, Object parent) {
        return copy(source, parent, false);
    }

    private static DynamicObject stored(DynamicObject source) {
        return copy(source, null, true);
    }

    private static DynamicObject copy(DynamicObject source, Object parent, boolean referencesById) {
        DynamicObject target = source.isRefOnly() ? DynamicObject.reference(source.getPkValue())
                : new DynamicObject(source.getDataEntityType());
        target.setParent(parent);
        for (Map.Entry<String, Object> e : source.getValues().entrySet()) {
            target.getValues().put(e.getKey(), copyValue(e.getValue(), target, referencesById));
        }
        return target;
    }

    private static Object copyValue(Object value, DynamicObject owner, boolean referencesById) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copied = rows instanceof MulBasedataDynamicObjectCollection
                    ? new MulBasedataDynamicObjectCollection(rows.getDataEntityType(), owner)
                    : new DynamicObjectCollection(rows.getDataEntityType(), owner);
            for (DynamicObject row : rows) {
                copied.add(copy(row, owner, referencesById));
            }
            return copied;
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            if (referencesById && entityOf(ref.getPkValue()) != null) {
                return DynamicObject.reference(ref.getPkValue());
            }
            return copy(ref, null, referencesById);
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    /** The rows of an entry of an entity's stored objects, seen as rows of a table (see SHARED). */
    private static final class EntryRows extends AbstractMap<Object, DynamicObject> {
        private final String entity;
        private final String entry;
        private final String table;

        EntryRows(String entity, String entry, String table) {
            this.entity = entity;
            this.entry = entry;
            this.table = table;
        }

        /** Copies of the rows, typed as the table's. */
        @Override
        public Set<Map.Entry<Object, DynamicObject>> entrySet() {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            for (DynamicObjectCollection entryRows : entries()) {
                for (DynamicObject row : entryRows) {
                    DynamicObject seen = copy(row, null);
                    seen.setDataEntityType(MainEntityType.of(table));
                    rows.put(key(row.getPkValue()), seen);
                }
            }
            return rows.entrySet();
        }

        /** Replaces the entry row with that id by the row, in its place. */
        @Override
        public DynamicObject put(Object id, DynamicObject row) {
            return swap(id, row);
        }

        @Override
        public DynamicObject remove(Object id) {
            return swap(id, null);
        }

        private DynamicObject swap(Object id, DynamicObject row) {
            for (DynamicObjectCollection rows : entries()) {
                for (int i = 0; i < rows.size(); i++) {
                    if (key(rows.get(i).getPkValue()).equals(id)) {
                        if (row == null) {
                            return rows.remove(i);
                        }
                        row.setDataEntityType(rows.getDataEntityType());
                        row.setParent(rows.getParent());
                        return rows.set(i, row);
                    }
                }
            }
            return null;
        }

        private List<DynamicObjectCollection> entries() {
            List<DynamicObjectCollection> entries = new ArrayList<>();
            for (DynamicObject owner : data.getOrDefault(entity, Map.of()).values()) {
                if (owner.get(entry) instanceof DynamicObjectCollection) {
                    entries.add((DynamicObjectCollection) owner.get(entry));
                }
            }
            return entries;
        }
    }

    public static List<DynamicObject> copies(Collection<DynamicObject> rows) {
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject row : rows) {
            copies.add(copy(row, null));
        }
        return copies;
    }
}
