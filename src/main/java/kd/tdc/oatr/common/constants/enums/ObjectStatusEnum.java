package kd.tdc.oatr.common.constants.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Status of a review object (reviewstatus): not joined, waiting, going (not calibrated /
 * calibrated), ended.
 */
public enum ObjectStatusEnum {

    UN_IN("A", "未加入"),
    WAIT_START("B", "待开始"),
    GOING_UNCHECK("C", "进行中-未校准"),
    GOING_CHECK("D", "进行中-已校准"),
    END("E", "已结束");

    private final String code;
    private final String name;

    ObjectStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /** The localised display name. */
    public String getDisplayName() {
        return ResManager.loadKDString(name, "ObjectStatusEnum_" + name(), "tdc-oatr-common");
    }

    /** The display name of the given code, or an empty string when no constant has it. */
    public static String getName(String code) {
        for (ObjectStatusEnum item : values()) {
            if (item.code.equals(code)) {
                return item.getDisplayName();
            }
        }
        return "";
    }
}
