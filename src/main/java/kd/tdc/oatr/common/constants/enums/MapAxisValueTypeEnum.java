package kd.tdc.oatr.common.constants.enums;

/**
 * Value type of a talent map axis.
 */
public enum MapAxisValueTypeEnum {

    SCORE("score"),
    GRADE("grade"),
    PERCENT("percent");

    private final String value;

    MapAxisValueTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
