/*
 * Builds select-field lists from entity metadata for loading bills, and renumbers entry rows.
 * getSelectfields takes the header properties from the metadata service and, when asked, also
 * walks the loaded records to find entry collections. setBillEntrySeq works on a bill that is
 * already in memory.
 */
package kd.scm.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * Helpers on DynamicObject data.
 */
public class DynamicObjectUtil {

    /**
     * The select-field string ("id,field1,field2,...") for loading the entity: its header fields and,
     * when withEntry is set, the fields of its entries as "entrykey.field".
     */
    public static String getSelectfields(String entity, boolean withEntry) {
        // Insertion-ordered set: "id" comes first, and a name added twice appears only once.
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        for (IDataEntityProperty property : MetadataServiceHelper.getDataEntityType(entity).getProperties()) {
            fields.add(property.getName());
        }
        if (withEntry) {
            // Entry keys are header properties holding row collections; their rows give the fields.
            Set<String> entryKeys = new LinkedHashSet<>();
            // Loads every record of the entity with only id selected; any header value that turns
            // out to be a row collection marks that field as an entry key.
            for (DynamicObject obj : BusinessDataServiceHelper.load(entity, "id", new QFilter[0])) {
                for (String name : fields) {
                    Object value = obj.get(name);
                    if (!(value instanceof DynamicObjectCollection)) {
                        continue;
                    }
                    entryKeys.add(name);
                    // Field names are read from the rows' own type, so an entry with no rows in
                    // any record adds only its key and none of its fields.
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                            entryKeys.add(name + "." + property.getName());
                        }
                    }
                }
            }
            // Entry names are appended after all header fields, so the header fields keep their
            // order.
            fields.addAll(entryKeys);
        }
        return String.join(",", fields);
    }

    /** Numbers the rows of the bill's entry 1..n in their current order (seq). */
    public static void setBillEntrySeq(DynamicObject bill, String entryKey) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            // Numbers come from list position, so existing seq values are overwritten; an empty
            // entry is left untouched.
            rows.get(i).set("seq", i + 1);
        }
    }
}
