/*
 * Person-card section: the dimensions offered as drop-down options, a lock flag and help text, all
 * filled by setters after the empty constructor. TalentMapConfigInfo holds one of these as
 * perCardDim.
 */
package kd.tdc.oatr.common.bo.talentmap;

/**
 * Person-card dimension section of the talent map configuration.
 */
public class PersonCardDimInfo {

    private CommonComboInfo[] dimensions;
    private boolean lock;
    /**
     * Plain help text, not localised in this class.
     */
    private String helpText;

    public PersonCardDimInfo() {
    }

    public CommonComboInfo[] getDimensions() {
        return dimensions;
    }

    public void setDimensions(CommonComboInfo[] dimensions) {
        this.dimensions = dimensions;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }
}
