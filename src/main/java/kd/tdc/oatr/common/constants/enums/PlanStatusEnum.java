package kd.tdc.oatr.common.constants.enums;

/**
 * Status of a review plan (planstatus), with the same codes as the activity status.
 */
public enum PlanStatusEnum {

    WAIT_START("A"),
    GOING("B"),
    END("C"),
    STOP("D");

    private final String code;

    PlanStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
