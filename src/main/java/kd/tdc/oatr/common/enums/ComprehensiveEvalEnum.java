package kd.tdc.oatr.common.enums;

/**
 * Parts of the comprehensive evaluation an activity enables (comprehensiveeval, comma separated
 * codes).
 */
public enum ComprehensiveEvalEnum {

    STRENGTHS_WEAKNESSES("1"),
    DEVELOPMENT_PLAN("2"),
    RECOMMEND_RESERVE("3"),
    RECOMMEND_SUCCESSION("4");

    private final String value;

    ComprehensiveEvalEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
