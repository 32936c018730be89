/*
 * Ratio of one grid block, kept as strings together with the block number.
 * MapDistributionRatioInfo holds an array of these.
 */
package kd.tdc.oatr.common.bo.talentmap;

/**
 * Distribution ratio of one grid block.
 */
public class MapBlockRatioInfo {

    private String gridBlockNo;
    /**
     * The ratio text is stored as given, with no parsing or range check.
     */
    private String ratio;

    public MapBlockRatioInfo() {
    }

    public String getGridBlockNo() {
        return gridBlockNo;
    }

    public void setGridBlockNo(String gridBlockNo) {
        this.gridBlockNo = gridBlockNo;
    }

    public String getRatio() {
        return ratio;
    }

    public void setRatio(String ratio) {
        this.ratio = ratio;
    }
}
