/*
 * Carries one block's grid number and its advised, before and after ratios as strings, passed
 * through getters and setters without checks.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

/**
 * Ratios of one block on the calibration board: advised, before and after calibration.
 */
public class CalibrateBoardItemInfo {

    private String gridNumber;
    /**
     * All three ratios are kept as text, so nothing here parses them, checks that they are numeric
     * or keeps them consistent with each other; an unset ratio stays null.
     */
    private String adviseRatio;
    private String beforeRatio;
    private String afterRatio;

    public CalibrateBoardItemInfo() {
    }

    public String getGridNumber() {
        return gridNumber;
    }

    public void setGridNumber(String gridNumber) {
        this.gridNumber = gridNumber;
    }

    public String getAdviseRatio() {
        return adviseRatio;
    }

    public void setAdviseRatio(String adviseRatio) {
        this.adviseRatio = adviseRatio;
    }

    public String getBeforeRatio() {
        return beforeRatio;
    }

    public void setBeforeRatio(String beforeRatio) {
        this.beforeRatio = beforeRatio;
    }

    public String getAfterRatio() {
        return afterRatio;
    }

    public void setAfterRatio(String afterRatio) {
        this.afterRatio = afterRatio;
    }
}
