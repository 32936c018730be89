/*
 * Wraps one person's identity strings with a list of EchelonInfo objects, so each person appears
 * together with their echelon suggestions.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

import java.util.List;

/**
 * Echelon recommendations of one calibrated person.
 */
public class RecommendEchelonInfo {

    /**
     * Ids here are Strings, while EchelonInfo keeps its ids as Long, so comparing across the two
     * needs a conversion such as Long.valueOf. That call throws NumberFormatException on text that
     * is not a number.
     */
    private String id;
    private String personId;
    private String personName;
    private String personNumber;
    private String headSculpture;
    private String customNumber;
    /**
     * The list is stored and returned by reference. A null list and an empty list are distinct
     * states, and nothing here removes duplicate entries.
     */
    private List<EchelonInfo> echelons;

    public RecommendEchelonInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public List<EchelonInfo> getEchelons() {
        return echelons;
    }

    public void setEchelons(List<EchelonInfo> echelons) {
        this.echelons = echelons;
    }
}
