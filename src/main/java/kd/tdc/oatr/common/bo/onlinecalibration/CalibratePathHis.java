/*
 * Pairs a title and a reason with one CalibratePath reference, which is stored as given.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

/**
 * A past calibration of a person: session title, move and reason.
 */
public class CalibratePathHis implements java.io.Serializable {

    private String title;
    /**
     * Java serialization of this object also writes the path, which works because CalibratePath
     * implements Serializable; a null path is written as null.
     */
    private CalibratePath calibratePath;
    private String reason;

    public CalibratePathHis() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public CalibratePath getCalibratePath() {
        return calibratePath;
    }

    public void setCalibratePath(CalibratePath calibratePath) {
        this.calibratePath = calibratePath;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
