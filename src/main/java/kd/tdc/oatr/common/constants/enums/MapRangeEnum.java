package kd.tdc.oatr.common.constants.enums;

/**
 * Range side of a talent map axis scale.
 */
public enum MapRangeEnum {

    LEFT("left");

    private final String value;

    MapRangeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
