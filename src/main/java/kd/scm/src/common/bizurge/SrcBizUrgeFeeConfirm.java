/*
 * Confirms pending fees for a project. It selects the unconfirmed src_payment rows of the context
 * object's project, optionally only one supplier's, and saves them as confirmed with one shared
 * confirming user and time.
 */
package kd.scm.src.common.bizurge;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.enums.PayStatusEnums;
import kd.scm.pds.common.extplugin.ExtPluginContext;

/**
 * 催办费用确认：the submitted fee details (src_payment, entrystatus NOCONFIRM) of the context's
 * project (its project reference, else its own id) are confirmed, with the confirming user and
 * time; when the object names a supplier, only that supplier's details.
 */
public class SrcBizUrgeFeeConfirm {

    public void process(ExtPluginContext context) {
        DynamicObject projectObj = context.getProjectObj();
        long projectId = projectObj.getLong("project_id");
        // A zero project reference falls back to the object's own id.
        QFilter filter = new QFilter("project", "=", projectId != 0L ? projectId : projectObj.getLong("id"));
        filter.and("entrystatus", "=", PayStatusEnums.NOCONFIRM.getValue());
        // A zero supplier confirms every supplier's pending rows.
        if (projectObj.getLong("supplier_id") != 0L) {
            filter.and("supplier", "=", projectObj.getLong("supplier_id"));
        }
        DynamicObject[] payRows = BusinessDataServiceHelper.load("src_payment", "id", filter.toArray());
        // Nothing pending means no save and no change.
        if (payRows.length == 0) {
            return;
        }
        // Taken once, so all rows of the call carry the same date and user.
        Date now = TimeServiceHelper.now();
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject payRow : payRows) {
            payRow.set("entrystatus", PayStatusEnums.CONFIRMED.getValue());
            payRow.set("confirmdate", now);
            payRow.set("confirmuser", userId);
        }
        SaveServiceHelper.save(payRows);
    }
}
