/*
 * Value type of an axis as plain text, with its own lock flag and drop-down options. AxisInfo
 * holds one of these as valueType.
 */
package kd.tdc.oatr.common.bo.talentmap;

/**
 * Value type of an axis (score, grade or percent) with its options.
 */
public class AxisValueTypeInfo {

    /**
     * MapAxisValueTypeEnum lists score, grade and percent, but this field accepts any text.
     */
    private String type;
    private boolean lock;
    private CommonComboInfo[] options;

    public AxisValueTypeInfo() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public CommonComboInfo[] getOptions() {
        return options;
    }

    public void setOptions(CommonComboInfo[] options) {
        this.options = options;
    }
}
