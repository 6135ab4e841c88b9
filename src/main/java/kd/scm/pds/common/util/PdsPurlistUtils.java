/*
 * Finds the purchase-list items of a project that have ended, judged by the status of their
 * src_purlistf7 rows.
 */
package kd.scm.pds.common.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Purchase-list (采购清单) helpers.
 */
public class PdsPurlistUtils {

    /** Entry statuses of a purchase-list row whose item is closed (ended/terminated). */
    private static final Set<String> END_STATUS = new HashSet<>(Arrays.asList("H", "I", "J"));

    /** Ids of the project's purchase-list items (purlist) that have ended: a src_purlistf7 row of the item is in a closed status. */
    public static Set<Long> getPurilstEndIds(long projectId) {
        QFilter filter = new QFilter("project", "=", projectId).and("entrystatus", "in", END_STATUS);
        Set<Long> ids = new HashSet<>();
        // Only purlist.id is read. An item with several closed rows is added once, and rows with
        // no item (id 0) are skipped.
        for (DynamicObject row : QueryServiceHelper.query("src_purlistf7", "purlist.id", filter.toArray())) {
            long id = row.getLong("purlist.id");
            if (id != 0L) {
                ids.add(id);
            }
        }
        return ids;
    }
}
