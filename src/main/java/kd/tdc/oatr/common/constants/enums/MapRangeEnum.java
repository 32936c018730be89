package kd.tdc.oatr.common.constants.enums;

/**
 * Range side of a talent map axis scale.
 */
public enum MapRangeEnum {

    LEFT("left", "左");

    private final String value;
    private final String name;

    MapRangeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
