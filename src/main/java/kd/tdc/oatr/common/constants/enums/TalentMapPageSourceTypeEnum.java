package kd.tdc.oatr.common.constants.enums;

/**
 * The page a talent map settings form is opened from: an activity template or an activity.
 */
public enum TalentMapPageSourceTypeEnum {

    TEMPLATE("template"),
    ACTIVITY("activity");

    private final String number;

    TalentMapPageSourceTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
