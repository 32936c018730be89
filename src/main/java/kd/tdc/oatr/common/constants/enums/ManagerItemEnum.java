package kd.tdc.oatr.common.constants.enums;

/**
 * Manager items of a review activity that a collaborator may work on: the activity's base
 * information and the collaborator tool (review groups and their objects).
 */
public enum ManagerItemEnum {

    BASE_INFO("baseinfo"),
    COLLABORATOR_TOOL("collaboratortool");

    private final String code;

    ManagerItemEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
