// Stand-in for the host platform's type: the rows of an entry, or a query's flat rows. A list, but not an
// ArrayList: callers tell it apart from a plain list of maps.
package kd.bos.dataentity.entity;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;

public class DynamicObjectCollection extends AbstractList<DynamicObject> {
    private final List<DynamicObject> rows = new ArrayList<>();
    private final IDataEntityType type;
    private Object parent;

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

    @Override
    public DynamicObject get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    @Override
    public DynamicObject set(int index, DynamicObject row) {
        return rows.set(index, row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        rows.add(index, row);
    }

    @Override
    public DynamicObject remove(int index) {
        return rows.remove(index);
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
