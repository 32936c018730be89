// Stand-in for the platform's SDK event args of the calibration person check: the extension's message (empty = valid).
package kd.sdk.tdc.oatr.business.extpoint.onlinecalibrate;

public class ValidateCalibrationPersonEventArgs {

    private String validateResult;

    public ValidateCalibrationPersonEventArgs(long activityId, long calSessionId, long personId) {
    }

    public String getValidateResult() {
        return validateResult;
    }
}
