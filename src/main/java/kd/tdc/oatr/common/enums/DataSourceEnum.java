package kd.tdc.oatr.common.enums;

/**
 * Data source of an evaluation scheme (datasource).
 */
public enum DataSourceEnum {

    INVENTORY_EVAL("1"),
    EXTERNAL_SYSTEM("2"),
    TARGET_PERF("3");

    private final String value;

    DataSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
