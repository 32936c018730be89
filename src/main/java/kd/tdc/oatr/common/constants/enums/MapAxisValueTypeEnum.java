package kd.tdc.oatr.common.constants.enums;

/**
 * Value type of a talent map axis.
 */
public enum MapAxisValueTypeEnum {

    SCORE("score", "分数"),
    GRADE("grade", "等级"),
    PERCENT("percent", "百分比");

    private final String value;
    private final String name;

    MapAxisValueTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
