// Stand-in for the platform's SDK extension point on calibration maps: a hook changing the online calibration map data (default no-op).
package kd.sdk.tdc.oatr.business.extpoint.onlinecalibrate;

public interface IOnlineCalibrationMapExtPlugin {

    default void onModifyCalibrationMapData(ModifyCalibrationMapDataEventArgs args) {
    }
}
