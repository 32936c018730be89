/*
 * Carries one dimension of a questionnaire: the dimension's id, number and name, its evaluation
 * scheme's settings with grade options and scored items, and the answered values. It is a
 * Serializable bean with no logic, and every scalar, ids, decimal places and score bounds
 * included, is kept as a String, so callers parse numbers themselves.
 */
package kd.tdc.oatr.common.bo;

import java.util.List;

/**
 * Dimension configuration of a questionnaire: the dimension, its evaluation scheme and the
 * answered values.
 */
public class DimConfigBO implements java.io.Serializable {

    /**
     * Fixed at 1, so a stream written before fields are added or removed still deserializes, with
     * added fields left null.
     */
    private static final long serialVersionUID = 1L;

    private String dimId;
    private String dimNum;
    private String dimName;
    private String schemeId;
    /**
     * The fields from dataSource to evalDetailItems match, one for one, the keys of the map that
     * EvaluationSchemeQueryService.getSchemeFullDataForPreview builds, where each setting is read
     * as text.
     */
    private String dataSource;
    private String evalType;
    private String dimEvalMethod;
    private String totalRule;
    private String decimalPlaces;
    private String scoreLower;
    private String scoreUpper;
    /**
     * Both element types are Serializable, so the whole object serializes when the lists do, as
     * the ArrayList instances the preview query builds do; the setters keep the caller's list
     * itself, so later changes to it show here.
     */
    private List<GradeOptionBO> gradeOptions;
    private List<EvalDetailItemBO> evalDetailItems;
    private String dimensionvalue;
    private String dimorigvalue;
    /**
     * Kept as a String, while ReviewImportFieldInfo keeps its evaluation item id as a Long;
     * converting between them is left to callers.
     */
    private String evalItemId;
    private String evalValue;

    public DimConfigBO() {
    }

    public String getDimId() {
        return dimId;
    }

    public void setDimId(String dimId) {
        this.dimId = dimId;
    }

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(String schemeId) {
        this.schemeId = schemeId;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getEvalType() {
        return evalType;
    }

    public void setEvalType(String evalType) {
        this.evalType = evalType;
    }

    public String getDimEvalMethod() {
        return dimEvalMethod;
    }

    public void setDimEvalMethod(String dimEvalMethod) {
        this.dimEvalMethod = dimEvalMethod;
    }

    public String getTotalRule() {
        return totalRule;
    }

    public void setTotalRule(String totalRule) {
        this.totalRule = totalRule;
    }

    public String getDecimalPlaces() {
        return decimalPlaces;
    }

    public void setDecimalPlaces(String decimalPlaces) {
        this.decimalPlaces = decimalPlaces;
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

    public List<GradeOptionBO> getGradeOptions() {
        return gradeOptions;
    }

    public void setGradeOptions(List<GradeOptionBO> gradeOptions) {
        this.gradeOptions = gradeOptions;
    }

    public List<EvalDetailItemBO> getEvalDetailItems() {
        return evalDetailItems;
    }

    public void setEvalDetailItems(List<EvalDetailItemBO> evalDetailItems) {
        this.evalDetailItems = evalDetailItems;
    }

    public String getDimensionvalue() {
        return dimensionvalue;
    }

    public void setDimensionvalue(String dimensionvalue) {
        this.dimensionvalue = dimensionvalue;
    }

    public String getDimorigvalue() {
        return dimorigvalue;
    }

    public void setDimorigvalue(String dimorigvalue) {
        this.dimorigvalue = dimorigvalue;
    }

    public String getEvalItemId() {
        return evalItemId;
    }

    public void setEvalItemId(String evalItemId) {
        this.evalItemId = evalItemId;
    }

    public String getEvalValue() {
        return evalValue;
    }

    public void setEvalValue(String evalValue) {
        this.evalValue = evalValue;
    }
}
