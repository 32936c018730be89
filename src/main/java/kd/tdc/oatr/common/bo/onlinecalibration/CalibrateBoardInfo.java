package kd.tdc.oatr.common.bo.onlinecalibration;

/**
 * Calibration board: the ratio items of all blocks.
 */
public class CalibrateBoardInfo {

    private CalibrateBoardItemInfo[] data;

    public CalibrateBoardInfo() {
    }

    public CalibrateBoardItemInfo[] getData() {
        return data;
    }

    public void setData(CalibrateBoardItemInfo[] data) {
        this.data = data;
    }
}
