/*
 * Pairs a validate factory and a handle factory and forwards validate and handle to them. Callers
 * choose the order, and each call needs only its own factory.
 */
package kd.scm.src.common.change;

import kd.scm.pds.common.change.DataChangeResult;
import kd.scm.pds.common.change.DataHandleFactory;
import kd.scm.pds.common.change.DataValidateFactory;

/**
 * Checks and applies a sourcing change bill with the factories it is given (either side may be absent).
 */
public class SrcDataChangeBuilder {

    private final DataValidateFactory validateFactory;

    private final DataHandleFactory handleFactory;

    /**
     * Either argument may be null when only the other call is used.
     */
    public SrcDataChangeBuilder(DataValidateFactory validateFactory, DataHandleFactory handleFactory) {
        this.validateFactory = validateFactory;
        this.handleFactory = handleFactory;
    }

    /** The check of the validate factory. */
    public DataChangeResult validate() {
        // Throws instead of returning a result when the builder was made without this factory.
        if (validateFactory == null) {
            throw new IllegalStateException("SrcDataChangeBuilder.validate needs a validate factory");
        }
        return validateFactory.validate();
    }

    /** The handling of the handle factory. */
    public DataChangeResult handle() {
        if (handleFactory == null) {
            throw new IllegalStateException("SrcDataChangeBuilder.handle needs a handle factory");
        }
        return handleFactory.handle();
    }
}
