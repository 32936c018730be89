package kd.tdc.oatr.common.constants.activity.calibration;

/**
 * Constants of the online calibration pages.
 */
public interface OnlineCalibrationConstants {
}
