/*
 * One evaluation item of a scheme as the questionnaire preview builds it: id as the text of the
 * item's record id, name, description, the scheme row's weight ("0" when empty), and grades and
 * scores as two lists filled from the same grade rows, so index i of each belongs to the same
 * grade.
 */
package kd.tdc.oatr.common.bo;

import java.util.List;

/**
 * An evaluation item of a scheme with its grades and scores and the answered value.
 */
public class EvalDetailItemBO implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String desc;
    private String weight;
    private List<String> grades;
    private List<String> scores;
    /**
     * The preview query does not set this; it stays null until a caller records the answered
     * value.
     */
    private String dimevalvalue;

    public EvalDetailItemBO() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public List<String> getGrades() {
        return grades;
    }

    public void setGrades(List<String> grades) {
        this.grades = grades;
    }

    public List<String> getScores() {
        return scores;
    }

    public void setScores(List<String> scores) {
        this.scores = scores;
    }

    public String getDimevalvalue() {
        return dimevalvalue;
    }

    public void setDimevalvalue(String dimevalvalue) {
        this.dimevalvalue = dimevalvalue;
    }
}
