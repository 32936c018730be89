package kd.tdc.oatr.common.enums;

/**
 * Data source of an evaluation scheme (datasource).
 */
public enum DataSourceEnum {

    INVENTORY_EVAL("1", "盘点评估"),
    EXTERNAL_SYSTEM("2", "外部系统"),
    TARGET_PERF("3", "目标绩效云");

    private final String value;
    private final String name;

    DataSourceEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
