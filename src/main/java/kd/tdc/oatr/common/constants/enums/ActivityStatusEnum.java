package kd.tdc.oatr.common.constants.enums;

/**
 * Status of a review activity (activitystatus).
 */
public enum ActivityStatusEnum {

    WAIT_START("A", "待开始"),
    GOING("B", "进行中"),
    END("C", "已结束"),
    STOP("D", "已终止");

    private final String code;
    private final String name;

    ActivityStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }
}
