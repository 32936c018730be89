package kd.tdc.oatr.common.enums;

/**
 * Keys of the default talent map values (template, strategy, axes and grid blocks) that a
 * talent map settings form may apply to a new map.
 */
public enum InfoKey {

    SCOPE("scope"),
    GRID_TEMPLATE_ID("gridTemplateId"),
    REFER_STRATEGY("referStrategy"),
    X_AXIS_TYPE("xAxisType"),
    X_AXIS_DIV_VALUE("xAxisDivValue"),
    Y_AXIS_TYPE("yAxisType"),
    Y_AXIS_DIV_VALUE("yAxisDivValue"),
    GRID_BLOCK("gridBlock"),
    BLOCK_SYS_NUMBER("blockSysNumber"),
    BLOCK_NUMBER("blockNumber"),
    BLOCK_COLOR("blockColor"),
    BLOCK_PERCENT("blockPercent"),
    BLOCK_NAME_TEXT("blockNameText"),
    BLOCK_NAME_COLOR("blockNameColor"),
    BLOCK_DESC_TEXT("blockDescText"),
    BLOCK_DESC_COLOR("blockDescColor");

    private final String propKey;

    InfoKey(String propKey) {
        this.propKey = propKey;
    }

    public String getPropKey() {
        return propKey;
    }
}
