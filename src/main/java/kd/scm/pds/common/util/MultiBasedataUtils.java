/*
 * Reads and rewrites multi-select reference fields, whose value is a collection of link rows. The
 * id readers walk the rows, turn each link or row key into a long and drop zeros, and the set form
 * only removes duplicates from that list. The writer builds a fresh link collection and swaps it
 * in whole.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

/**
 * Multi-select reference fields: a collection of rows, each pointing at one referenced object through
 * "fbasedataid".
 */
public class MultiBasedataUtils {

    /** Ids of the objects the field refers to, in row order (rows without a reference are left out). */
    public static List<Long> getBasedataIdList(DynamicObject obj, String fieldName) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : obj.getDynamicObjectCollection(fieldName)) {
            // a row without "fbasedataid" is the referenced object itself
            long id = PdsCommonUtils.object2Long(
                    row.containsProperty("fbasedataid") ? row.get("fbasedataid_id") : row.getPkValue());
            // Rows whose id converts to 0 (null, blank or non-numeric) are skipped. Duplicates
            // remain, so rows linking to 5, nothing and 5 give [5, 5].
            if (id != 0L) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Distinct ids of the objects the field refers to. */
    public static Set<Long> getBasedataIdSet(DynamicObject obj, String fieldName) {
        // The LinkedHashSet keeps the first occurrence in row order, so ids 7, 3, 7 give {7, 3}.
        return new LinkedHashSet<>(getBasedataIdList(obj, fieldName));
    }

    /** Makes the row's field refer to exactly the objects with these ids. */
    public static void setMultiBasedataForEntryRow(DynamicObject row, Set<Long> ids, String fieldName) {
        DynamicObjectCollection refRows = new MulBasedataDynamicObjectCollection(
                row.getDynamicObjectCollection(fieldName).getDataEntityType(), row);
        for (Long id : ids) {
            refRows.addNew().set("fbasedataid", id);
        }
        // The new collection replaces the old one as a whole, so references not in ids are dropped
        // and an empty set clears the field.
        row.set(fieldName, refRows);
    }
}
