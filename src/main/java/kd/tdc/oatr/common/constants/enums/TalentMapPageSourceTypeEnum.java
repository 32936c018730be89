package kd.tdc.oatr.common.constants.enums;

/**
 * The page a talent map settings form is opened from: an activity template or an activity.
 */
public enum TalentMapPageSourceTypeEnum {

    TEMPLATE("template", "模板"),
    ACTIVITY("activity", "活动");

    private final String number;
    private final String name;

    TalentMapPageSourceTypeEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }
}
