package kd.tdc.oatr.common.bo.talentmap;

/**
 * A value and display name pair used for drop-down options of the map control.
 */
public class CommonComboInfo {

    private String value;
    private String name;

    public CommonComboInfo() {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
