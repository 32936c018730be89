// Stand-in for the platform's history-model data status enum: the datastatus values of versioned records.
package kd.hr.hbp.common.constants.history;

public enum HisModelDataStatusEnum {
    TEMP("0");

    private final String status;

    HisModelDataStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
