package kd.tdc.oatr.common.constants.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Status of a calibration session (calibratestatus).
 */
public enum CalibrateSessionStatusEnum {

    WAIT_START("A", "待开始"),
    GOING("B", "进行中"),
    END("C", "已结束");

    private final String code;
    private final String name;

    CalibrateSessionStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /** The localised display name. */
    public String getDisplayName() {
        return ResManager.loadKDString(name, "CalibrateSessionStatusEnum_" + name(), "tdc-oatr-common");
    }

    /** The display name of the given code, or an empty string when no constant has it. */
    public static String getName(String code) {
        for (CalibrateSessionStatusEnum item : values()) {
            if (item.code.equals(code)) {
                return item.getDisplayName();
            }
        }
        return "";
    }
}
