// Stand-in for the platform's SDK event args of the calibration person check: the person and the extension's message (empty = valid).
package kd.sdk.tdc.oatr.business.extpoint.onlinecalibrate;

public class ValidateCalibrationPersonEventArgs {

    private final long activityId;
    private final long calSessionId;
    private final long personId;
    private String validateResult;

    public ValidateCalibrationPersonEventArgs(long activityId, long calSessionId, long personId) {
        this.activityId = activityId;
        this.calSessionId = calSessionId;
        this.personId = personId;
    }

    public String getValidateResult() {
        return validateResult;
    }
}
