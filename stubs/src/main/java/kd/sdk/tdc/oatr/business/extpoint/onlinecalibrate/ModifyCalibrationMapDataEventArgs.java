// Stand-in for the platform's SDK event args of the calibration map data hook (no extension is registered, so nothing reads them).
package kd.sdk.tdc.oatr.business.extpoint.onlinecalibrate;

import java.util.Map;

public class ModifyCalibrationMapDataEventArgs {

    public ModifyCalibrationMapDataEventArgs(Map<String, Object> mapData) {
    }
}
