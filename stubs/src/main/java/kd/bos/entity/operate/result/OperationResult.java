// Stand-in for the platform's operation result: success flag, ids done and error messages.
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OperationResult implements Serializable {

    private boolean success = true;
    private String message;
    private boolean showMessage = true;
    private List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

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

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds == null ? new ArrayList<>() : successPkIds;
    }

    /**
     * This stub ignores the bill numbers, which the platform's result keeps.
     */
    public void setBillNos(Map<Object, String> billNos) {
    }

    /**
     * The bill count is ignored here as well.
     */
    public void setBillCount(int billCount) {
    }

    /** Records an error; a result with errors is not a success. */
    public void addErrorInfo(OperateErrorInfo info) {
        errors.add(info);
        success = false;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>(errors);
    }

    @Override
    public String toString() {
        return "OperationResult(success=" + success + ", ids=" + successPkIds + ", message=" + message + ", errors=" + errors + ")";
    }
}
