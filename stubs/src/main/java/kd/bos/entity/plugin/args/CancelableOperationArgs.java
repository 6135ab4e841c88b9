// Stand-in for the host platform's type: the args of an operation step that a plug-in may cancel.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public class CancelableOperationArgs extends OperationArgs {
    private boolean cancel;
    private String cancelMessage;

    public CancelableOperationArgs(String operationKey, List<ExtendedDataEntity> validExtDataEntities) {
        super(operationKey, validExtDataEntities);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void setCancelOperation(boolean cancel) {
        this.cancel = cancel;
    }

    public boolean isCancelOperation() {
        return cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
