/*
 * Contract of one sourcing check: it is created by reflection, given a shared SrcValidatorData,
 * and sets that object's success flag and message when it fails.
 */
package kd.scm.pds.common.validator;

import java.io.Serializable;

/**
 * A sourcing check run by {@link SrcCommonValidatorHelper} for the entity and operation it is registered for
 * (registrations/srcvalidators.properties).
 */
public interface ISrcValidator extends Serializable {

    /** Checks the bill of the data; a failure is reported by setSucced(false) and a message. */
    void validate(SrcValidatorData context);

    /**
     * Marks the check failed with the message; a further message of the same check is added on a new line.
     */
    default void getUnSuccedResult(SrcValidatorData context, String message) {
        context.setSucced(false);
        String current = context.getMessage();
        // Example: failing with "A" then "B" leaves "A\nB"; the helper clears the message before
        // each check, so lines collect only within one check.
        context.setMessage(current == null || current.isEmpty() ? message : current + "\n" + message);
    }
}
