/*
 * Writes and saves one row of the sourcing operation log per call; callers pass ids and texts, and
 * the current user and server time are filled in here.
 */
package kd.scm.pds.common.bizop;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Business operation log of sourcing projects (src_bizoperatelog).
 */
public class PdsBizOperateLogUtils {

    /**
     * Writes one log row: project, bill id and entity, operation key and name, the message, the
     * current user and time.
     */
    public static void recordBizOpLog(long projectId, long billId, String entityKey, String opKey, String opName,
            String message) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("src_bizoperatelog");
        log.set("project", projectId);
        log.set("billid", billId);
        log.set("entitykey", entityKey);
        log.set("opkey", opKey);
        log.set("opname", opName);
        log.set("message", message);
        // User and time are taken when the call runs, from the current request context.
        log.set("operator", RequestContext.get().getCurrUserId());
        log.set("optime", TimeServiceHelper.now());
        // Saved on its own, so logging many bills costs one save per bill.
        SaveServiceHelper.save(new DynamicObject[] {log});
    }
}
