// Stand-in for the host platform's type: the outcome of an operation (success, saved ids, messages).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateInfo> infos = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<OperateInfo> getAllErrorOrValidateInfo() {
        return infos;
    }

    public void addErrorInfo(Object pkValue, String message) {
        infos.add(new OperateInfo(pkValue, message));
    }

    @Override
    public String toString() {
        return "success=" + success + (message == null ? "" : ", message=" + message) + ", errors=" + infos
                + ", succeeded ids=" + successPkIds;
    }
}
