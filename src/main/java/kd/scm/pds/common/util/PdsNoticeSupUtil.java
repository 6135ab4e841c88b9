/*
 * Queries and removes notify-supplier bills, found either by project or by the source bill and its
 * entity key.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * The notify-supplier bill (pds_noticesupplier: project, srcbillid, srcbilltype, billstatus), see
 * PdsMessageUtils.getOrCreateNotifySupObj.
 */
public class PdsNoticeSupUtil {

    /**
     * Entity key used by every query and delete here.
     */
    public static final String NOTICE_ENTITY = "pds_noticesupplier";

    /** Whether the suppliers of the project have been notified: an audited (billstatus "C") notify bill exists. */
    public static boolean isNoticeSup(DynamicObject projectObj) {
        // Only audited bills count, so a saved but unaudited notify bill leaves the answer false.
        QFilter filter = new QFilter("project", "=", projectObj.getPkValue()).and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        return QueryServiceHelper.exists(NOTICE_ENTITY, filter.toArray());
    }

    /** Deletes the notify-supplier bills of the projects. */
    public static void deleteNoticeSup(DynamicObject[] projectObjs) {
        if (projectObjs == null || projectObjs.length == 0) {
            return;
        }
        // Project keys are gathered so that one delete call covers all the projects.
        List<Object> ids = new ArrayList<>(projectObjs.length);
        for (DynamicObject projectObj : projectObjs) {
            ids.add(projectObj.getPkValue());
        }
        DeleteServiceHelper.delete(NOTICE_ENTITY, new QFilter("project", "in", ids).toArray());
    }

    /** The notify-supplier bill created from that source bill, or null. */
    public static DynamicObject getNotifyBillObj(long billId, String entityKey) {
        QFilter filter = new QFilter("srcbillid", "=", billId).and("srcbilltype", "=", entityKey);
        // A light query finds the id first, and the full bill is loaded only when one exists. If
        // several bills match, queryOne picks one of them.
        DynamicObject row = QueryServiceHelper.queryOne(NOTICE_ENTITY, "id", filter.toArray());
        return row == null ? null : BusinessDataServiceHelper.loadSingle(row.get("id"), NOTICE_ENTITY);
    }
}
