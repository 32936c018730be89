/*
 * Reference-strategy section of the map configuration: the chosen strategy's number and name,
 * whether the section is visible, help text and the strategy types offered. TalentMapConfigInfo
 * holds one of these as referStrategy.
 */
package kd.tdc.oatr.common.bo.talentmap;

/**
 * Reference-strategy section of the talent map configuration.
 */
public class ReferStrategyInfo {

    /**
     * Number and name are set separately, and nothing here keeps them in step.
     * TalentMapStrategyEnum.getValueByNumber maps a number to its localised name, for example "3"
     * to the no-adjustment name.
     */
    private String number;
    private String name;
    private boolean visible;
    private String helpText;
    private CommonComboInfo[] strategyTypeInfos;

    public ReferStrategyInfo() {
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public CommonComboInfo[] getStrategyTypeInfos() {
        return strategyTypeInfos;
    }

    public void setStrategyTypeInfos(CommonComboInfo[] strategyTypeInfos) {
        this.strategyTypeInfos = strategyTypeInfos;
    }
}
