/*
 * Gathers every section of a talent map configuration into one object: the default map flag,
 * reference strategy, grid template, person-card dimensions, both axes, block distribution ratios
 * and the grid data from the grid template package. Every section is null after the no-argument
 * constructor, so a consumer must check or set each one. The default map, grid template,
 * person-card, axis and ratio sections each carry their own lock flag. At this level,
 * lockIconVisible is the only flag.
 */
package kd.tdc.oatr.common.bo.talentmap;

import kd.tdc.oatr.common.bo.gridtemplate.GridConfigInfo;

/**
 * Talent map configuration snapshot stored in talentmapconfig_tag and sent to the map control.
 */
public class TalentMapConfigInfo {

    private DefaultMapInfo defaultMap;
    private ReferStrategyInfo referStrategy;
    private GridTemplateInfo gridTemplate;
    private PersonCardDimInfo perCardDim;
    /**
     * The accessors are named getxAxisInfo and setxAxisInfo, with a lowercase x after get and set.
     * JSON mappers that read bean accessors take the property name from these names, so renaming
     * them may change the serialised key.
     */
    private AxisInfo xAxisInfo;
    private AxisInfo yAxisInfo;
    private MapDistributionRatioInfo distributionRatio;
    private GridConfigInfo gridData;
    /**
     * Defaults to false when it is not set.
     */
    private boolean lockIconVisible;

    public TalentMapConfigInfo() {
    }

    public DefaultMapInfo getDefaultMap() {
        return defaultMap;
    }

    public void setDefaultMap(DefaultMapInfo defaultMap) {
        this.defaultMap = defaultMap;
    }

    public ReferStrategyInfo getReferStrategy() {
        return referStrategy;
    }

    public void setReferStrategy(ReferStrategyInfo referStrategy) {
        this.referStrategy = referStrategy;
    }

    public GridTemplateInfo getGridTemplate() {
        return gridTemplate;
    }

    public void setGridTemplate(GridTemplateInfo gridTemplate) {
        this.gridTemplate = gridTemplate;
    }

    public PersonCardDimInfo getPerCardDim() {
        return perCardDim;
    }

    public void setPerCardDim(PersonCardDimInfo perCardDim) {
        this.perCardDim = perCardDim;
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

    public MapDistributionRatioInfo getDistributionRatio() {
        return distributionRatio;
    }

    public void setDistributionRatio(MapDistributionRatioInfo distributionRatio) {
        this.distributionRatio = distributionRatio;
    }

    public GridConfigInfo getGridData() {
        return gridData;
    }

    public void setGridData(GridConfigInfo gridData) {
        this.gridData = gridData;
    }

    public boolean isLockIconVisible() {
        return lockIconVisible;
    }

    public void setLockIconVisible(boolean lockIconVisible) {
        this.lockIconVisible = lockIconVisible;
    }
}
