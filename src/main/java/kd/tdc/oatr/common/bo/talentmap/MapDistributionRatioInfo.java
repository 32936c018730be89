/*
 * Groups the per-block ratios under one lock flag that covers the whole set. TalentMapConfigInfo
 * holds one of these as distributionRatio.
 */
package kd.tdc.oatr.common.bo.talentmap;

/**
 * Distribution ratios of the talent map blocks, with their lock.
 */
public class MapDistributionRatioInfo {

    private boolean lock;
    /**
     * Null until set; getValues returns the stored array itself.
     */
    private MapBlockRatioInfo[] values;

    public MapDistributionRatioInfo() {
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public MapBlockRatioInfo[] getValues() {
        return values;
    }

    public void setValues(MapBlockRatioInfo[] values) {
        this.values = values;
    }
}
