/*
 * Declares one enrolment step that reads and updates a shared PdsEnrollContext, and gives every
 * step one common way to record its failure.
 */
package kd.scm.pds.common.enroll;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.pds.common.extplugin.IExtendPlugin;

/**
 * A step of a supplier's enrolment in a sourcing project; the steps are registered in
 * registrations/extplugins.properties under the number "IPdsEnrollHandler" and run in order on one context.
 */
public interface IPdsEnrollHandler extends IExtendPlugin {

    void process(PdsEnrollContext context);

    /**
     * Logs a failed step of the enrolment (the exception, or else the message) and keeps its text on the
     * context; the enrolment itself stands.
     */
    default void logErrorMessage(PdsEnrollContext context, Exception e, String message) {
        Log log = LogFactory.getLog(getClass());
        // An explicit message wins; otherwise the exception's message is used, which turns into
        // the text "null" when the exception has none, and with neither the text is empty.
        String text = message != null ? message : (e == null ? "" : String.valueOf(e.getMessage()));
        // The exception goes to the logger only when present, so its stack trace is kept.
        if (e != null) {
            log.error("enroll project " + context.getProjectId() + ": " + text, e);
        } else {
            log.error("enroll project " + context.getProjectId() + ": " + text);
        }
        // The text is added even when empty, so each call adds exactly one entry.
        context.getErrorMessages().add(text);
    }
}
