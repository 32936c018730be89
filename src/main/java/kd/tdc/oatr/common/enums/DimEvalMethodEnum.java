package kd.tdc.oatr.common.enums;

/**
 * How a dimension is evaluated (dimevalmethod): by score or by grade.
 */
public enum DimEvalMethodEnum {

    SCORE("1", "分数"),
    GRADE("2", "等级");

    private final String value;
    private final String name;

    DimEvalMethodEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
