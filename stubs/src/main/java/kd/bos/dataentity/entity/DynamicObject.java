// Stand-in for the host platform's type: a schemaless data object (a bill, an entry row or a reference).
// Dotted names walk references, a name ending in "_id" reads the id of a reference, and a plain id set on a
// reference-like property is resolved from the in-memory store by getDynamicObject.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.stub.EntityTypeBase;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public class DynamicObject extends DataEntityBase {
    private IDataEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private boolean refOnly;
    private Set<String> loadedFields;

    public DynamicObject(IDataEntityType type) {
        this.type = type;
        values.put("id", 0L);
    }

    /** A reference that holds only the id of the object it points at. */
    public static DynamicObject reference(Object id) {
        DynamicObject ref = new DynamicObject(MainEntityType.of("ref"));
        ref.values.put("id", id);
        ref.refOnly = true;
        return ref;
    }

    public boolean isRefOnly() {
        return refOnly;
    }

    /** The top-level properties a partial load asked for, plus those set since; null when loaded whole. */
    public Set<String> getLoadedFields() {
        return loadedFields;
    }

    public void setLoadedFields(Set<String> loadedFields) {
        this.loadedFields = loadedFields;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public IDataEntityType getDataEntityType() {
        return type;
    }

    public void setDataEntityType(IDataEntityType type) {
        this.type = type;
    }

    public IDataEntityType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (refOnly) {
            // a reference read directly (row.get("currency")) shows the referenced object's fields, as loaded
            DynamicObject found = Store.findById(getPkValue());
            return found == null ? null : found.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = values.get(name.substring(0, dot));
            if (head instanceof DynamicObjectCollection) {
                return null;
            }
            DynamicObject ref = getDynamicObject(name.substring(0, dot));
            return ref == null ? null : ref.get(name.substring(dot + 1));
        }
        if (name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        // An unknown name gives null in this stub, unlike the platform's DynamicObject, which
        // throws when its type lacks the property.
        return null;
    }

    public Object get(int index) {
        return values.values().toArray()[index];
    }

    public void set(String name, Object value) {
        if (name.endsWith("_id") && !values.containsKey(name)) {
            name = name.substring(0, name.length() - 3);
        }
        values.put(name, value);
        if (loadedFields != null) {
            loadedFields.add(name);
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        // A new name is added to the type here, whereas the platform's DynamicObject throws when
        // asked to set a property its type lacks.
        if (type instanceof EntityTypeBase) {
            ((EntityTypeBase) type).addProperty(name);
        }
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? "" : Values.toText(value);
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject && !((DynamicObject) value).isRefOnly()) {
            return (DynamicObject) value;
        }
        Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (id == null || Values.isBlankId(id)) {
            return null;
        }
        DynamicObject found = Store.findById(id);
        DynamicObject ref = found != null ? found : (value instanceof DynamicObject ? (DynamicObject) value : reference(id));
        if (values.containsKey(name)) {
            values.put(name, ref);
        }
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        // A missing entry is created empty here, whereas the platform's DynamicObject throws for
        // an entry name its type does not declare.
        EntryType entryType = type instanceof EntryType ? new SubEntryType(name) : new EntryType(name);
        DynamicObjectCollection rows = new DynamicObjectCollection(entryType, this);
        set(name, rows);
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
