/*
 * One grade choice of a scheme; the preview query sets both label and value to the grade name and
 * score to the grade score text, so value carries no separate code there.
 */
package kd.tdc.oatr.common.bo;

/**
 * A grade option of an evaluation scheme: label, value and score.
 */
public class GradeOptionBO implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String label;
    private String value;
    private String score;

    public GradeOptionBO() {
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getScore() {
        return score;
    }

    public void setScore(String score) {
        this.score = score;
    }
}
