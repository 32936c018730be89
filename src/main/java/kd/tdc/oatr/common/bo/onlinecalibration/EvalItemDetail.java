/*
 * Keeps one evaluation item's id, name, score bounds and current score, with the current score
 * held both as text and as a number.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

/**
 * Score of one evaluation item on a person card.
 */
public class EvalItemDetail implements java.io.Serializable {

    private String evalItemId;
    private String evalItemName;
    /**
     * The bounds are Double wrappers, so a missing bound reads as null rather than 0, and unboxing
     * a null bound throws NullPointerException.
     */
    private Double maxScore;
    private Double minScore;
    private String currentScore;
    /**
     * This number is independent of currentScore, and setting either one leaves the other
     * unchanged. It reads 0.0 until set, so a real score of 0 and an unset score look the same.
     */
    private double currentScoreNum;

    public EvalItemDetail() {
    }

    public String getEvalItemId() {
        return evalItemId;
    }

    public void setEvalItemId(String evalItemId) {
        this.evalItemId = evalItemId;
    }

    public String getEvalItemName() {
        return evalItemName;
    }

    public void setEvalItemName(String evalItemName) {
        this.evalItemName = evalItemName;
    }

    public Double getMaxScore() {
        return maxScore;
    }

    public void setMaxScore(Double maxScore) {
        this.maxScore = maxScore;
    }

    public Double getMinScore() {
        return minScore;
    }

    public void setMinScore(Double minScore) {
        this.minScore = minScore;
    }

    public String getCurrentScore() {
        return currentScore;
    }

    public void setCurrentScore(String currentScore) {
        this.currentScore = currentScore;
    }

    public double getCurrentScoreNum() {
        return currentScoreNum;
    }

    public void setCurrentScoreNum(double currentScoreNum) {
        this.currentScoreNum = currentScoreNum;
    }
}
