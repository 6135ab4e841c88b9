/*
 * Sets a status on demand scenes. The ids may come in as any objects and are parsed to longs. The
 * owning src_demand bills are then loaded with only their scene rows' id and status, the matching
 * rows are changed, and all touched bills are saved in one call.
 */
package kd.scm.src.common.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Sourcing demands (src_demand): each row of the entry {@code entry} is a scene, with its status
 * {@code scenestatus} ("A" free, "B" taken by a project).
 */
public class SrcDemandUtils {

    /** Sets the status of the scenes (demand entry rows) with those ids and saves their demands. */
    public static void updateSceneStatus(Object[] sceneIds, String status) {
        if (sceneIds == null || sceneIds.length == 0) {
            return;
        }
        Set<Long> ids = new HashSet<>();
        for (Object sceneId : sceneIds) {
            // Each id is read through its string form, so Long values and padded numeric strings
            // both work; a non-numeric value throws NumberFormatException before anything is
            // loaded.
            ids.add(Long.valueOf(String.valueOf(sceneId).trim()));
        }
        DynamicObject[] demands = BusinessDataServiceHelper.load("src_demand", "id,entry.id,entry.scenestatus",
                new QFilter("entry.id", "in", ids).toArray());
        for (DynamicObject demand : demands) {
            for (DynamicObject row : demand.getDynamicObjectCollection("entry")) {
                // The filter loads whole demands, so rows of the same demand whose ids were not
                // passed must be left untouched.
                if (ids.contains(row.getLong("id"))) {
                    row.set("scenestatus", status);
                }
            }
        }
        if (demands.length > 0) {
            SaveServiceHelper.save(demands);
        }
    }
}
