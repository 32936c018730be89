package kd.tdc.oatr.common.enums;

/**
 * How a dimension is evaluated (dimevalmethod): by score or by grade.
 */
public enum DimEvalMethodEnum {

    SCORE("1"),
    GRADE("2");

    private final String value;

    DimEvalMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
