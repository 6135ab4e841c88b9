/*
 * Gives two ways to read a bill's stored component data, both through TemplateUtil: by id alone,
 * or from a loaded bill.
 */
package kd.scm.pds.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reads a bill's component data from the store (layout: see {@link TemplateUtil}).
 */
public class ComponentUtils {

    /**
     * The stored component data of the bill with that id, null when none. The bill's entity only names the
     * parent: bill ids are unique, so the id alone finds its component data.
     */
    public static DynamicObject getCompDataFromDB(Object billId, String billEntity, String compKey) {
        // billEntity is not passed on. Only the id and component key select the data.
        return TemplateUtil.findCompData(billId, compKey);
    }

    /** The stored component data of the bill, else a new empty one for it (not saved). */
    public static DynamicObject getCompDataFromDB(DynamicObject billObj, String compKey) {
        // The key comes from the bill's primary key and the entity name from its data entity type,
        // so the bill must have a primary key value.
        return TemplateUtil.getComponentData(PdsCommonUtils.object2Long(billObj.getPkValue()),
                billObj.getDataEntityType().getName(), compKey);
    }
}
