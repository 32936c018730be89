package kd.tdc.oatr.common.bo;

/**
 * Result of a validation: passed or not, and the error message.
 */
public class ValidateResult {

    private final boolean result;
    private final String errorMsg;

    public ValidateResult(boolean result, String errorMsg) {
        this.result = result;
        this.errorMsg = errorMsg;
    }

    public boolean getResult() {
        return result;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
