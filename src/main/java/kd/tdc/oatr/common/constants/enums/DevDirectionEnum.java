/*
 * Maps each development direction to a stored code from "1" to "3" and a Chinese default name,
 * which getName localises.
 */
package kd.tdc.oatr.common.constants.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Development direction of a review object (devdirection).
 */
public enum DevDirectionEnum {

    EXPERT("1", "专业方向"),
    MANAGEMENT("2", "管理方向"),
    OTHER("3", "其他");

    private final String code;
    private final String name;

    DevDirectionEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    /** The localised display name. */
    public String getName() {
        // The resource key is built from the constant name, for example "DevDirectionEnum_EXPERT",
        // and the stored Chinese text is passed as the default.
        return ResManager.loadKDString(name, "DevDirectionEnum_" + name(), "tdc-oatr-common");
    }
}
