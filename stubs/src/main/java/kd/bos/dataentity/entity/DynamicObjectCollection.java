// Stand-in for the host platform's type: the rows of an entry, or a query's flat rows.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final IDataEntityType type;
    private transient Object parent;

    public DynamicObjectCollection() {
        this(new EntryType("rows"), null);
    }

    public DynamicObjectCollection(IDataEntityType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(IDataEntityType type, Object parent, Collection<DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        row.setParent(parent);
        add(row);
        return row;
    }
}
