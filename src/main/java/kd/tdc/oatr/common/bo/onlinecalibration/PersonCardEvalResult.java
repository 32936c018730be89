/*
 * Holds one dimension's id, name, score text, evaluation method text and its list of
 * EvalItemDetail entries.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

import java.util.List;

/**
 * Result of one dimension on a person card, with its evaluation items.
 */
public class PersonCardEvalResult implements java.io.Serializable {

    private String dimId;
    private String dimName;
    private String dimScore;
    private String dimEvalMethod;
    /**
     * Serializing this object also serializes the list and its items. EvalItemDetail implements
     * Serializable, and the list implementation stored here must be serializable too.
     */
    private List<EvalItemDetail> evalItems;
    /**
     * This flag is stored separately from evalItems and never derived from it, so a result can
     * hold items while it reads false. The getter name isHasEvalItems maps to the bean property
     * hasEvalItems.
     */
    private boolean hasEvalItems;

    public PersonCardEvalResult() {
    }

    public String getDimId() {
        return dimId;
    }

    public void setDimId(String dimId) {
        this.dimId = dimId;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getDimScore() {
        return dimScore;
    }

    public void setDimScore(String dimScore) {
        this.dimScore = dimScore;
    }

    public String getDimEvalMethod() {
        return dimEvalMethod;
    }

    public void setDimEvalMethod(String dimEvalMethod) {
        this.dimEvalMethod = dimEvalMethod;
    }

    public List<EvalItemDetail> getEvalItems() {
        return evalItems;
    }

    public void setEvalItems(List<EvalItemDetail> evalItems) {
        this.evalItems = evalItems;
    }

    public boolean isHasEvalItems() {
        return hasEvalItems;
    }

    public void setHasEvalItems(boolean hasEvalItems) {
        this.hasEvalItems = hasEvalItems;
    }
}
