package kd.tdc.oatr.common.bo;

/**
 * Result of a validation: passed or not, and the error message.
 */
public class ValidateResult {

    private boolean result;
    private String errorMsg;

    public ValidateResult() {
    }

    public ValidateResult(boolean result, String errorMsg) {
        this.result = result;
        this.errorMsg = errorMsg;
    }

    public boolean getResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
