/*
 * Runs one data-handle action per call. execute wraps the task's arguments in a HandleContext,
 * resets resultMap to a success result with an empty message, and then calls the subclass's
 * doExecute. doExecute reads the arguments through context, may load the source bill with
 * getSourceData, and reports by changing resultMap. throwException turns the map's message into a
 * KDBizException. Because execute replaces both context and resultMap on every call, an instance
 * holds only its latest run, and concurrent calls on one instance would share these fields.
 */
package kd.scm.src.opplugin.action;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.datahandle.PurDataHandleArgs;

/**
 * Base of the data-handle actions a task config names (run by SrcTaskDataUtil.dispatchService): an action
 * gets the task's input arguments through {@code context.getInputArgs()}, works on the source bill
 * ({@link #getSourceData()}) in {@link #doExecute()}, and reports through {@code resultMap} ("succed" Boolean,
 * "message" text); {@link #throwException()} fails the action with that message.
 */
public abstract class SrcPurDataHandleAction {

    /** The running task's context; set by {@link #execute(PurDataHandleArgs)}. */
    protected HandleContext context;

    /** The action's result: "succed" (Boolean) and "message" (String). */
    protected Map<String, Object> resultMap = newResult();

    /** The action's work on the task's source bill. */
    public abstract void doExecute();

    /** Runs the action for the task's arguments and gives its result map. */
    public Map<String, Object> execute(PurDataHandleArgs inputArgs) {
        this.context = new HandleContext(inputArgs);
        // Reset before doExecute so that a result left by an earlier run on the same instance does
        // not carry into this one.
        this.resultMap = newResult();
        doExecute();
        return resultMap;
    }

    /** The task's source bill (entity sourceBillkey, id sourceBillId) loaded from the store; null if absent. */
    protected DynamicObject getSourceData() {
        PurDataHandleArgs args = context.getInputArgs();
        // The id is trimmed before parsing, so surrounding spaces are accepted; a blank or
        // non-numeric id makes Long.valueOf throw NumberFormatException.
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(args.getSourceBillId().trim()),
                args.getSourceBillkey());
    }

    /** Fails the action with the message of its result map. */
    protected void throwException() {
        // A null map or a missing message still fails the action, with an empty message rather
        // than the text null.
        Object message = resultMap == null ? null : resultMap.get("message");
        throw new KDBizException(message == null ? "" : message.toString());
    }

    private static Map<String, Object> newResult() {
        // Capacity 4 holds the two keys without resizing. succed starts true, so an action that
        // never touches the map reports success.
        Map<String, Object> result = new HashMap<>(4);
        result.put("succed", Boolean.TRUE);
        result.put("message", "");
        return result;
    }

    /** The context of a running action: the task's input arguments. */
    public static class HandleContext {
        private final PurDataHandleArgs inputArgs;

        public HandleContext(PurDataHandleArgs inputArgs) {
            this.inputArgs = inputArgs;
        }

        public PurDataHandleArgs getInputArgs() {
            return inputArgs;
        }
    }
}
