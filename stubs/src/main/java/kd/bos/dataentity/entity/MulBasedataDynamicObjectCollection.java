// Stand-in for the host platform's type: the rows of a multi-select reference field, each holding "fbasedataid".
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    public MulBasedataDynamicObjectCollection(IDataEntityType type, Object parent) {
        super(type, parent);
    }
}
