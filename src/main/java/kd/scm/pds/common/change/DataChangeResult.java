/*
 * Immutable value returned by the validate and handle methods of the change factories; all three
 * fields are set once in the constructor.
 */
package kd.scm.pds.common.change;

/**
 * The outcome of checking or applying a data change: success, the failure message, and the event of the
 * handling with its log lines.
 */
public class DataChangeResult {

    private final boolean success;

    private final String message;

    /**
     * Usually the factory's own event, so callers read its log lines through getHandleResult; it
     * is null if the creator passes null.
     */
    private final HandleEvent handleResult;

    public DataChangeResult(boolean success, String message, HandleEvent handleResult) {
        this.success = success;
        this.message = message;
        this.handleResult = handleResult;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public HandleEvent getHandleResult() {
        return handleResult;
    }
}
