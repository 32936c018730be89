// Stand-in for the platform's micro-service call result: success flag, message and returned data.
package kd.hr.hbp.common.mservice;

public class HRMServiceResult {

    private boolean success;
    private String message;
    private Object returnData;

    public HRMServiceResult(boolean success, String message, Object returnData) {
        this.success = success;
        this.message = message;
        this.returnData = returnData;
    }

    public static HRMServiceResult success(Object returnData) {
        return new HRMServiceResult(true, null, returnData);
    }

    public static HRMServiceResult fail(String message) {
        return new HRMServiceResult(false, message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getReturnData() {
        return returnData;
    }
}
