/*
 * Holds free-text evaluation fields and two display flags for one person card, each set on its
 * own. It implements Serializable so it can be serialized inside a PersonCardInfo; its fields are
 * Strings and booleans, which serialize by default.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

/**
 * Comprehensive evaluation on a person card: strengths, weaknesses, development direction and
 * plan.
 */
public class PersonCardComprehensiveEval implements java.io.Serializable {

    private String strength;
    private String weakness;
    private String developDirection;
    /**
     * This field is separate from developDirection, and setting one never touches the other, so
     * both can hold text at once.
     */
    private String otherDevelopDirection;
    private String developPlan;
    /**
     * Only strength and development direction have flags; weakness, otherDevelopDirection and
     * developPlan have none. Both flags default to false, and nothing clears or fills the text
     * when a flag changes.
     */
    private boolean showStrength;
    private boolean showDevelopDirection;

    public PersonCardComprehensiveEval() {
    }

    public String getStrength() {
        return strength;
    }

    public void setStrength(String strength) {
        this.strength = strength;
    }

    public String getWeakness() {
        return weakness;
    }

    public void setWeakness(String weakness) {
        this.weakness = weakness;
    }

    public String getDevelopDirection() {
        return developDirection;
    }

    public void setDevelopDirection(String developDirection) {
        this.developDirection = developDirection;
    }

    public String getOtherDevelopDirection() {
        return otherDevelopDirection;
    }

    public void setOtherDevelopDirection(String otherDevelopDirection) {
        this.otherDevelopDirection = otherDevelopDirection;
    }

    public String getDevelopPlan() {
        return developPlan;
    }

    public void setDevelopPlan(String developPlan) {
        this.developPlan = developPlan;
    }

    public boolean isShowStrength() {
        return showStrength;
    }

    public void setShowStrength(boolean showStrength) {
        this.showStrength = showStrength;
    }

    public boolean isShowDevelopDirection() {
        return showDevelopDirection;
    }

    public void setShowDevelopDirection(boolean showDevelopDirection) {
        this.showDevelopDirection = showDevelopDirection;
    }
}
