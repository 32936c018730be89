/*
 * Gathers what one person card shows: identity and display strings, the current move and reason,
 * images, past moves, dimension labels, talent pools, echelon recommendations, dimension results
 * and the comprehensive evaluation. Its fields repeat those of CalibratePerson and add more, but
 * it does not extend that class, so values must be copied field by field between the two. Each
 * setter stores the given reference, so the card shares its arrays and lists with the caller.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

import java.util.List;

/**
 * Person card of the online calibration page, cached per person in the page cache.
 */
public class PersonCardInfo implements java.io.Serializable {

    /**
     * Among the person types here, only this class carries the calibration id and
     * directSupervisor.
     */
    private String onlineCalibrationId;
    private String personId;
    private String personName;
    private String personNumber;
    private String headSculpture;
    private String customNumber;
    private String department;
    private String job;
    private String directSupervisor;
    private String reason;
    /**
     * The flag defaults to false and is set independently of calibratePath, history and reason, so
     * these can disagree unless the caller keeps them in step.
     */
    private boolean calibrated;
    private CalibratePath calibratePath;
    private String[] calibrateImg;
    private CalibratePathHis[] history;
    private PersonCardDimension[] perCardDims;
    /**
     * Java serialization writes every non-null field. CalibratePathHis, PersonCardDimension,
     * EchelonInfo, PersonCardEvalResult, PersonCardComprehensiveEval and CalibratePath implement
     * Serializable. Every list implementation and every element stored in these lists and arrays
     * must be serializable too, or serializing the card throws NotSerializableException.
     */
    private List<TalentPoolInfo> talentPools;
    private List<EchelonInfo> echelonInfos;
    private List<PersonCardEvalResult> evalResults;
    private PersonCardComprehensiveEval comprehensiveEval;

    public PersonCardInfo() {
    }

    public String getOnlineCalibrationId() {
        return onlineCalibrationId;
    }

    public void setOnlineCalibrationId(String onlineCalibrationId) {
        this.onlineCalibrationId = onlineCalibrationId;
    }

    public String getPersonId() {
        return personId;
    }

    public void setPersonId(String personId) {
        this.personId = personId;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getPersonNumber() {
        return personNumber;
    }

    public void setPersonNumber(String personNumber) {
        this.personNumber = personNumber;
    }

    public String getHeadSculpture() {
        return headSculpture;
    }

    public void setHeadSculpture(String headSculpture) {
        this.headSculpture = headSculpture;
    }

    public String getCustomNumber() {
        return customNumber;
    }

    public void setCustomNumber(String customNumber) {
        this.customNumber = customNumber;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getJob() {
        return job;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public String getDirectSupervisor() {
        return directSupervisor;
    }

    public void setDirectSupervisor(String directSupervisor) {
        this.directSupervisor = directSupervisor;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public boolean isCalibrated() {
        return calibrated;
    }

    public void setCalibrated(boolean calibrated) {
        this.calibrated = calibrated;
    }

    public CalibratePath getCalibratePath() {
        return calibratePath;
    }

    public void setCalibratePath(CalibratePath calibratePath) {
        this.calibratePath = calibratePath;
    }

    public String[] getCalibrateImg() {
        return calibrateImg;
    }

    public void setCalibrateImg(String[] calibrateImg) {
        this.calibrateImg = calibrateImg;
    }

    public CalibratePathHis[] getHistory() {
        return history;
    }

    public void setHistory(CalibratePathHis[] history) {
        this.history = history;
    }

    public PersonCardDimension[] getPerCardDims() {
        return perCardDims;
    }

    public void setPerCardDims(PersonCardDimension[] perCardDims) {
        this.perCardDims = perCardDims;
    }

    public List<TalentPoolInfo> getTalentPools() {
        return talentPools;
    }

    public void setTalentPools(List<TalentPoolInfo> talentPools) {
        this.talentPools = talentPools;
    }

    public List<EchelonInfo> getEchelonInfos() {
        return echelonInfos;
    }

    public void setEchelonInfos(List<EchelonInfo> echelonInfos) {
        this.echelonInfos = echelonInfos;
    }

    public List<PersonCardEvalResult> getEvalResults() {
        return evalResults;
    }

    public void setEvalResults(List<PersonCardEvalResult> evalResults) {
        this.evalResults = evalResults;
    }

    public PersonCardComprehensiveEval getComprehensiveEval() {
        return comprehensiveEval;
    }

    public void setComprehensiveEval(PersonCardComprehensiveEval comprehensiveEval) {
        this.comprehensiveEval = comprehensiveEval;
    }
}
