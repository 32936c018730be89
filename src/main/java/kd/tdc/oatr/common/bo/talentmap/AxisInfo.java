/*
 * One talent map axis: an id and name for the dimension, plus a nested value type, divide scale
 * and option list. TalentMapConfigInfo holds two of these, one for each axis. The nested objects
 * stay null until set, so a getter's result must be checked before use.
 */
package kd.tdc.oatr.common.bo.talentmap;

/**
 * One axis of the talent map: dimension id and name, value type, divide scale and dimension
 * options.
 */
public class AxisInfo {

    private String id;
    private String name;
    private AxisValueTypeInfo valueType;
    private AxisDivideScaleInfo divideScale;
    private CommonComboInfo[] axisInfos;
    /**
     * Lock flag for the axis itself, separate from the lock flags inside valueType and
     * divideScale. It defaults to false.
     */
    private boolean lock;

    public AxisInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AxisValueTypeInfo getValueType() {
        return valueType;
    }

    public void setValueType(AxisValueTypeInfo valueType) {
        this.valueType = valueType;
    }

    public AxisDivideScaleInfo getDivideScale() {
        return divideScale;
    }

    public void setDivideScale(AxisDivideScaleInfo divideScale) {
        this.divideScale = divideScale;
    }

    public CommonComboInfo[] getAxisInfos() {
        return axisInfos;
    }

    public void setAxisInfos(CommonComboInfo[] axisInfos) {
        this.axisInfos = axisInfos;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }
}
