/*
 * Copies the evaluation fields of one or many experts into new log rows and saves the rows
 * together. The single-expert form wraps its argument in an array and calls the array form.
 */
package kd.scm.pds.common.expertitem;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Change log of supplier experts (src_expert), kept in src_expertlog.
 */
public class PdsExpertItemUtils {

    /** Evaluation fields of the expert copied into each log row, as they are when the log is written. */
    private static final String[] LOG_FIELDS = {"enable", "srcbilltype", "evaluate", "expertaward", "expertpunish",
        "evaluategrade", "evaluatescore", "evaluatedate", "pausefrom", "pauseto"};

    /** Logs the expert's evaluation state under the operation ("audit" / "unaudit"). */
    public static void expertUpdateLog(DynamicObject expertObj, String operation) {
        expertUpdateLog(new DynamicObject[] {expertObj}, operation);
    }

    /** Logs the evaluation state of each expert under the operation ("audit" / "unaudit"). */
    public static void expertUpdateLog(DynamicObject[] expertObjs, String operation) {
        // Null or empty input saves nothing.
        if (expertObjs == null || expertObjs.length == 0) {
            return;
        }
        // One log row per expert, all built first and then saved with one call at the end.
        DynamicObject[] logs = new DynamicObject[expertObjs.length];
        for (int i = 0; i < expertObjs.length; i++) {
            DynamicObject expert = expertObjs[i];
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("src_expertlog");
            // The expert is referenced by primary key; a null element in the array throws here.
            log.set("expert", expert.getPkValue());
            log.set("operation", operation);
            for (String field : LOG_FIELDS) {
                // Values are copied from the object passed in, which can differ from the stored
                // expert if the caller has changed it without saving.
                log.set(field, expert.get(field));
            }
            log.set("operator", RequestContext.get().getCurrUserId());
            // The time is read for each row, so rows written by one call can differ slightly.
            log.set("optime", TimeServiceHelper.now());
            logs[i] = log;
        }
        SaveServiceHelper.save(logs);
    }
}
