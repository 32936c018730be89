package kd.tdc.oatr.common.constants.enums;

/**
 * Status of the superior evaluation of a review object (superevalstatus).
 */
public enum SuperEvalStatusEnum {

    EVALUATING("A", "待评估"),
    EVALUATED("B", "已评估"),
    TERMINATED("C", "已终止");

    private final String code;
    private final String name;

    SuperEvalStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }
}
