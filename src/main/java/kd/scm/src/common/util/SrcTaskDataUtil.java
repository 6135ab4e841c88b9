/*
 * Runs data-handle actions as recorded tasks. A config row is looked up by number, and
 * dispatchService saves a running task row, instantiates the config's action class by reflection,
 * runs it with arguments built from the config and bill, then saves the outcome on the same row.
 * isExisitsUnSuccessTask reads those rows so callers can tell whether an earlier dispatch for a
 * bill is still running or failed.
 */
package kd.scm.src.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.helper.datahandle.PurDataHandleArgs;
import kd.scm.src.opplugin.action.SrcPurDataHandleAction;

/**
 * Data-handle tasks: a task config names the action class that does the work, and each dispatch of it for a
 * bill is recorded as a task row.
 * <p>
 * Store layout:
 * <ul>
 * <li>{@code src_taskconfig}: {@code number} (e.g. "SrcProjectCalculate", "srcprojectaudit"), {@code name},
 * {@code actionclass} (full name of a {@link SrcPurDataHandleAction} subclass);</li>
 * <li>{@code src_task}: {@code taskconfig} (the config's id), {@code confignumber}, {@code sourcebillkey}
 * (entity), {@code sourcebillid} (Long), {@code params} (JSON text), {@code status} ("A" running, "B"
 * succeeded, "C" failed), {@code message}, {@code creator}, {@code createtime}, {@code endtime}.</li>
 * </ul>
 */
public class SrcTaskDataUtil {

    public static final String CONFIG_ENTITY = "src_taskconfig";
    public static final String TASK_ENTITY = "src_task";
    public static final String STATUS_RUNNING = "A";
    public static final String STATUS_SUCCESS = "B";
    public static final String STATUS_FAILED = "C";

    /** The task config with that number, or null when there is none. */
    public static DynamicObject getTaskConfigObj(String configNumber) {
        // Only the four columns the dispatch needs are loaded, so actionclass and number must be
        // among them for dispatchService to work.
        return BusinessDataServiceHelper.loadSingle(CONFIG_ENTITY, "id,number,name,actionclass",
                new QFilter("number", "=", configNumber).toArray());
    }

    /** Whether the bill has a task of that config that has not succeeded (still running or failed). */
    public static boolean isExisitsUnSuccessTask(Object billId, String configNumber) {
        QFilter filter = new QFilter("confignumber", "=", configNumber);
        filter.and("sourcebillid", "=", toLong(billId));
        // Any status other than succeeded matches, so a failed task blocks in the same way as a
        // running one.
        filter.and("status", "!=", STATUS_SUCCESS);
        return QueryServiceHelper.exists(TASK_ENTITY, filter.toArray());
    }

    /**
     * Records a task of the config for the bill, runs the config's action on it with the params, and records
     * on the task row whether it succeeded and its message. Gives the saved task row.
     */
    public static DynamicObject dispatchService(DynamicObject configObj, String entityKey, Object billId,
            Map<String, Object> params) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(TASK_ENTITY);
        task.set("taskconfig", configObj.getPkValue());
        task.set("confignumber", configObj.getString("number"));
        task.set("sourcebillkey", entityKey);
        task.set("sourcebillid", toLong(billId));
        // A null params map is stored as an empty JSON object and passed to the action as an empty
        // map, so the action never receives null.
        task.set("params", SerializationUtils.toJsonString(params == null ? new HashMap<>() : params));
        task.set("status", STATUS_RUNNING);
        task.set("creator", RequestContext.get().getCurrUserId());
        task.set("createtime", TimeServiceHelper.now());
        // The task is saved as running before the action starts, so the row exists even if the
        // action never returns normally.
        SaveServiceHelper.save(new DynamicObject[] {task});

        PurDataHandleArgs args = new PurDataHandleArgs();
        args.setSourceBillType(configObj.getString("number"));
        args.setTaskConfigId(configObj.getLong("id"));
        args.setSourceBillId(String.valueOf(billId));
        args.setSourceBillkey(entityKey);
        args.setSourceBillResultFiled("");
        args.setParams(params == null ? new HashMap<>() : params);

        boolean success;
        String message;
        try {
            SrcPurDataHandleAction action = createAction(configObj.getString("actionclass"));
            Map<String, Object> result = action.execute(args);
            // Success unless the action explicitly returns FALSE under "succed": a result without
            // that key counts as success, while a null result throws inside the try and is
            // recorded as failed.
            success = !Boolean.FALSE.equals(result.get("succed"));
            message = result.get("message") == null ? "" : result.get("message").toString();
        } catch (RuntimeException e) {
            success = false;
            message = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
        }
        task.set("status", success ? STATUS_SUCCESS : STATUS_FAILED);
        task.set("message", message);
        task.set("endtime", TimeServiceHelper.now());
        // The second save updates the same row with the final status, message and end time.
        SaveServiceHelper.save(new DynamicObject[] {task});
        return task;
    }

    private static SrcPurDataHandleAction createAction(String className) {
        try {
            // The class name is trimmed and needs a public no-argument constructor; a class that
            // is not an action subclass fails the cast and is reported the same way as one that is
            // not found.
            return (SrcPurDataHandleAction) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException(ResManager.loadKDString("任务配置的执行类“%s”无效。",
                    "SrcTaskDataUtil_0", "scm-src-common", className), e);
        }
    }

    private static long toLong(Object billId) {
        // A null id becomes 0, and a non-numeric id throws NumberFormatException; in
        // dispatchService this happens before the first save, so no task row is written.
        return billId == null ? 0L : Long.parseLong(String.valueOf(billId).trim());
    }
}
