/*
 * Bundles the two axes, the grid configuration, the distribution ratios, the persons of each block
 * and the ids of unplaced review objects into one object. Each part is held by reference as set.
 * No field has a default, so a new instance has every field null.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

import java.util.List;
import kd.tdc.oatr.common.bo.gridtemplate.GridConfigInfo;
import kd.tdc.oatr.common.bo.talentmap.AxisInfo;
import kd.tdc.oatr.common.bo.talentmap.MapDistributionRatioInfo;

/**
 * Talent map sent to the calibration and preview controls: axes, grid, ratios and the persons per
 * block.
 */
public class TalentMapInfo {

    /**
     * The getters getxAxisInfo and getyAxisInfo keep a lowercase letter after get, so JavaBeans
     * names the properties xAxisInfo and yAxisInfo; a capital X would give XAxisInfo instead.
     */
    private AxisInfo xAxisInfo;
    private AxisInfo yAxisInfo;
    private GridConfigInfo gridData;
    private MapDistributionRatioInfo distributionRatio;
    /**
     * Nothing here keeps gridPersonInfo in line with the blocks in gridData, or keeps out persons
     * listed in unplacedReviewObjIds; a caller filling both must do that itself.
     */
    private GridPersonInfo[] gridPersonInfo;
    private List<String> unplacedReviewObjIds;

    public TalentMapInfo() {
    }

    public AxisInfo getxAxisInfo() {
        return xAxisInfo;
    }

    public void setxAxisInfo(AxisInfo xAxisInfo) {
        this.xAxisInfo = xAxisInfo;
    }

    public AxisInfo getyAxisInfo() {
        return yAxisInfo;
    }

    public void setyAxisInfo(AxisInfo yAxisInfo) {
        this.yAxisInfo = yAxisInfo;
    }

    public GridConfigInfo getGridData() {
        return gridData;
    }

    public void setGridData(GridConfigInfo gridData) {
        this.gridData = gridData;
    }

    public MapDistributionRatioInfo getDistributionRatio() {
        return distributionRatio;
    }

    public void setDistributionRatio(MapDistributionRatioInfo distributionRatio) {
        this.distributionRatio = distributionRatio;
    }

    public GridPersonInfo[] getGridPersonInfo() {
        return gridPersonInfo;
    }

    public void setGridPersonInfo(GridPersonInfo[] gridPersonInfo) {
        this.gridPersonInfo = gridPersonInfo;
    }

    public List<String> getUnplacedReviewObjIds() {
        return unplacedReviewObjIds;
    }

    public void setUnplacedReviewObjIds(List<String> unplacedReviewObjIds) {
        this.unplacedReviewObjIds = unplacedReviewObjIds;
    }
}
