/*
 * Describes one dynamic column of the dimension and evaluation import template: its key and name,
 * the per-key and per-name maps, and the dimension and evaluation-item settings of that column. It
 * is a mutable bean without validation and, unlike the questionnaire BOs, not Serializable.
 */
package kd.tdc.oatr.common.bo;

import java.util.List;
import java.util.Map;

/**
 * A dynamic column of the dimension and evaluation import template.
 */
public class ReviewImportFieldInfo {

    private String key;
    private String name;
    /**
     * Both maps are String to String and start null; nothing in this class fills them or keeps
     * them in step with key and name.
     */
    private Map<String, String> keyMap;
    private Map<String, String> nameMap;
    private String dimId;
    /**
     * A Long, so it can be null, whereas DimConfigBO and EvalDetailItemBO carry the item id as
     * text.
     */
    private Long evalItemId;
    private String dimEvalMethod;
    private String scoreLower;
    private String scoreUpper;
    private String decimalPlaces;
    private String totalRule;
    private String weight;
    /**
     * Grade names and scores are plain text lists here, not GradeOptionBO; this class does not
     * check that the two lists have the same size.
     */
    private List<String> gradeOptions;
    private List<String> gradeScores;

    public ReviewImportFieldInfo() {
    }

    /**
     * Sets only key and name; every other field, the lists and maps included, stays null until its
     * setter is called.
     */
    public ReviewImportFieldInfo(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> getKeyMap() {
        return keyMap;
    }

    public void setKeyMap(Map<String, String> keyMap) {
        this.keyMap = keyMap;
    }

    public Map<String, String> getNameMap() {
        return nameMap;
    }

    public void setNameMap(Map<String, String> nameMap) {
        this.nameMap = nameMap;
    }

    public String getDimId() {
        return dimId;
    }

    public void setDimId(String dimId) {
        this.dimId = dimId;
    }

    public Long getEvalItemId() {
        return evalItemId;
    }

    public void setEvalItemId(Long evalItemId) {
        this.evalItemId = evalItemId;
    }

    public String getDimEvalMethod() {
        return dimEvalMethod;
    }

    public void setDimEvalMethod(String dimEvalMethod) {
        this.dimEvalMethod = dimEvalMethod;
    }

    public String getScoreLower() {
        return scoreLower;
    }

    public void setScoreLower(String scoreLower) {
        this.scoreLower = scoreLower;
    }

    public String getScoreUpper() {
        return scoreUpper;
    }

    public void setScoreUpper(String scoreUpper) {
        this.scoreUpper = scoreUpper;
    }

    public String getDecimalPlaces() {
        return decimalPlaces;
    }

    public void setDecimalPlaces(String decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
    }

    public String getTotalRule() {
        return totalRule;
    }

    public void setTotalRule(String totalRule) {
        this.totalRule = totalRule;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public List<String> getGradeOptions() {
        return gradeOptions;
    }

    public void setGradeOptions(List<String> gradeOptions) {
        this.gradeOptions = gradeOptions;
    }

    public List<String> getGradeScores() {
        return gradeScores;
    }

    public void setGradeScores(List<String> gradeScores) {
        this.gradeScores = gradeScores;
    }
}
