// Stand-in for the platform's SDK extension point on calibration persons: a hook validating a person before calibration (default no-op).
package kd.sdk.tdc.oatr.business.extpoint.onlinecalibrate;

public interface IValidateOnlineCalibrationExtPlugin {

    default void onValidateCalibrationPerson(ValidateCalibrationPersonEventArgs args) {
    }
}
