/*
 * Base of change checks, built like DataHandleFactory: the change bill goes into a fresh event
 * that validate works on and callers can read afterwards.
 */
package kd.scm.pds.common.change;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Checks whether a change bill can be applied; the application's kind of change says how.
 */
public abstract class DataValidateFactory {

    private final HandleEvent validateEvent = new HandleEvent();

    protected DataValidateFactory(DynamicObject changeObj) {
        validateEvent.setObj(changeObj);
    }

    /**
     * Always the same event instance for this validator.
     */
    public HandleEvent getValidateEvent() {
        return validateEvent;
    }

    /** Success, or the reasons the change cannot be applied. */
    public abstract DataChangeResult validate();
}
