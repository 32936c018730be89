/*
 * Mirrors RecommendEchelonInfo field for field, with a list of TalentPoolInfo objects in place of
 * echelons. The two classes share no base class, so a change to the person fields of one does not
 * carry over to the other.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

import java.util.List;

/**
 * Talent pool recommendations of one calibrated person.
 */
public class RecommendTalentPoolInfo {

    /**
     * Identity values are Strings copied through setters without checks. CalibratePerson and
     * PersonCardInfo also keep personId as a String, so the ids compare directly with equals.
     */
    private String id;
    private String personId;
    private String personName;
    private String personNumber;
    private String headSculpture;
    private String customNumber;
    /**
     * The list is stored as given, so a caller holding it sees later changes made through
     * getTalentPools, and null stays null.
     */
    private List<TalentPoolInfo> talentPools;

    public RecommendTalentPoolInfo() {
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

    public List<TalentPoolInfo> getTalentPools() {
        return talentPools;
    }

    public void setTalentPools(List<TalentPoolInfo> talentPools) {
        this.talentPools = talentPools;
    }
}
