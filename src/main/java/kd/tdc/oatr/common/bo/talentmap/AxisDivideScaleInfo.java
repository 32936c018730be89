/*
 * Describes how one talent map axis is cut into scale segments: a range side, parallel value and
 * label arrays, string bounds, a lock flag and grade options for drop-downs. AxisInfo holds one of
 * these as its divideScale. The getters return the stored arrays themselves, so a caller that
 * changes an element changes this object.
 */
package kd.tdc.oatr.common.bo.talentmap;

/**
 * Divide scale of an axis: range, scale values and labels, bounds and grade options.
 */
public class AxisDivideScaleInfo {

    private String range;
    /**
     * Values and labels are separate arrays, and no check here keeps their lengths equal.
     */
    private String[] values;
    private String[] labels;
    private boolean lock;
    /**
     * Min and max are strings, not numbers, so no ordering between them is checked here.
     */
    private String min;
    private String max;
    private CommonComboInfo[] gradeOptions;

    public AxisDivideScaleInfo() {
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(String[] values) {
        this.values = values;
    }

    public String[] getLabels() {
        return labels;
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public String getMin() {
        return min;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public String getMax() {
        return max;
    }

    public void setMax(String max) {
        this.max = max;
    }

    public CommonComboInfo[] getGradeOptions() {
        return gradeOptions;
    }

    public void setGradeOptions(CommonComboInfo[] gradeOptions) {
        this.gradeOptions = gradeOptions;
    }
}
