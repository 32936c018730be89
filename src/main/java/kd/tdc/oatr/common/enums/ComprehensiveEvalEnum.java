package kd.tdc.oatr.common.enums;

/**
 * Parts of the comprehensive evaluation an activity enables (comprehensiveeval, comma separated
 * codes).
 */
public enum ComprehensiveEvalEnum {

    STRENGTHS_WEAKNESSES("1", "优劣势"),
    DEVELOPMENT_PLAN("2", "发展计划"),
    RECOMMEND_RESERVE("3", "推荐人才储备"),
    RECOMMEND_SUCCESSION("4", "推荐继任梯队");

    private final String value;
    private final String name;

    ComprehensiveEvalEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
