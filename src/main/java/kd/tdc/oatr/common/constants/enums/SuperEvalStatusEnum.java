package kd.tdc.oatr.common.constants.enums;

/**
 * Status of the superior evaluation of a review object (superevalstatus).
 */
public enum SuperEvalStatusEnum {

    EVALUATING("A"),
    EVALUATED("B"),
    TERMINATED("C");

    private final String code;

    SuperEvalStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
