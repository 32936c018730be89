package kd.tdc.oatr.common.constants.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Reference strategy of a template's talent map for the activities that use the template
 * (referstrategy): adjust freely, adjust only unlocked settings, or no adjustment.
 */
public enum TalentMapStrategyEnum {

    ADJUST("1", "允许调整"),
    ADJUST_UNLOCK("2", "仅可调整未锁定条件"),
    UN_ADJUST("3", "不允许调整");

    private final String number;
    private final String value;

    TalentMapStrategyEnum(String number, String value) {
        this.number = number;
        this.value = value;
    }

    public String getNumber() {
        return number;
    }

    /** The localised display name. */
    public String getValue() {
        return ResManager.loadKDString(value, "TalentMapStrategyEnum_" + name(), "tdc-oatr-common");
    }

    /** The display name of the strategy with the given number; empty when none has it. */
    public static String getValueByNumber(String number) {
        for (TalentMapStrategyEnum item : values()) {
            if (item.number.equals(number)) {
                return item.getValue();
            }
        }
        return "";
    }
}
