package kd.tdc.oatr.common.enums;

/**
 * Rule that totals the evaluation items of a dimension (totalrule).
 */
public enum TotalRuleEnum {

    ARITHMETIC_AVG("1"),
    WEIGHTED_AVG("2");

    private final String value;

    TotalRuleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
