/*
 * Describes one person in the calibrated list: identity and display strings, a calibrated flag,
 * the current move with its reason, dimension labels and past moves. Each field is set on its own
 * through a setter. Arrays are stored and returned by reference, so filling an array after passing
 * it to a setter changes what the getter returns. PersonInfo extends this class, and neither class
 * is Serializable.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

/**
 * A person in the calibrated list of the online calibration page.
 */
public class CalibratePerson {

    private String personId;
    private String personName;
    private String personNumber;
    private String headSculpture;
    private String department;
    private String job;
    /**
     * This is a primitive flag, so an unset person reads as not calibrated. Nothing ties it to
     * calibratePath, which may be set while this is false, or null while it is true.
     */
    private boolean calibrated;
    private CalibratePath calibratePath;
    private String reason;
    /**
     * Null and an empty array are separate states here. Code that loops over perCardDims or
     * history must check for null first.
     */
    private PersonCardDimension[] perCardDims;
    private CalibratePathHis[] history;

    public CalibratePerson() {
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

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public PersonCardDimension[] getPerCardDims() {
        return perCardDims;
    }

    public void setPerCardDims(PersonCardDimension[] perCardDims) {
        this.perCardDims = perCardDims;
    }

    public CalibratePathHis[] getHistory() {
        return history;
    }

    public void setHistory(CalibratePathHis[] history) {
        this.history = history;
    }
}
