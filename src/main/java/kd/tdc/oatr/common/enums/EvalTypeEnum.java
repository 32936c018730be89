package kd.tdc.oatr.common.enums;

/**
 * Evaluation type of a scheme (evaltype).
 */
public enum EvalTypeEnum {

    BY_DETAIL("1", "按评估明细评估"),
    BY_DIMENSION("2", "按维度评估"),
    EXTERNAL_RESULT("3", "从外部系统获取结果");

    private final String value;
    private final String name;

    EvalTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
