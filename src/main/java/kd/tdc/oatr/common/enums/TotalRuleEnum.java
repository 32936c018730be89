package kd.tdc.oatr.common.enums;

/**
 * Rule that totals the evaluation items of a dimension (totalrule).
 */
public enum TotalRuleEnum {

    ARITHMETIC_AVG("1", "算术平均"),
    WEIGHTED_AVG("2", "加权平均");

    private final String value;
    private final String name;

    TotalRuleEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
