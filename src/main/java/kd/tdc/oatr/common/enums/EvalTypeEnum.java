/*
 * Maps each scheme evaluation type (by detail, by dimension or external result) to a stored code
 * from "1" to "3".
 */
package kd.tdc.oatr.common.enums;

/**
 * Evaluation type of a scheme (evaltype).
 */
public enum EvalTypeEnum {

    BY_DETAIL("1"),
    BY_DIMENSION("2"),
    EXTERNAL_RESULT("3");

    private final String value;

    EvalTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
