/*
 * Base of change handlers: the constructor stores the change bill in a fresh HandleEvent, and
 * handle fills that event's parameters and log lines and returns it in the result.
 */
package kd.scm.pds.common.change;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Applies a change bill; the application's kind of change says how.
 */
public abstract class DataHandleFactory {

    private final HandleEvent handleEvent = new HandleEvent();

    protected DataHandleFactory(DynamicObject changeObj) {
        handleEvent.setObj(changeObj);
    }

    /**
     * Always the same event instance for this factory.
     */
    public HandleEvent getHandleEvent() {
        return handleEvent;
    }

    /** Applies the change; the result carries the handle event with the log lines. */
    public abstract DataChangeResult handle();
}
