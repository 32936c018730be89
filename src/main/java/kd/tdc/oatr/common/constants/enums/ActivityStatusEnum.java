/*
 * Maps each activity status to its one-letter stored code, from "A" for waiting to "D" for
 * stopped.
 */
package kd.tdc.oatr.common.constants.enums;

/**
 * Status of a review activity (activitystatus).
 */
public enum ActivityStatusEnum {

    WAIT_START("A"),
    GOING("B"),
    END("C"),
    STOP("D");

    private final String code;

    ActivityStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
