/*
 * Holds one talent pool recommendation as four plain strings. Instances are filled either by the
 * no-argument constructor and setters or by the all-fields constructor, and implementing
 * Serializable lets them be written with Java serialisation.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

/**
 * A talent pool recommendation: pool id and name, reason and recommending user id.
 */
public class TalentPoolInfo implements java.io.Serializable {

    private String id;
    private String name;
    private String reason;
    private String recommendUserId;

    public TalentPoolInfo() {
    }

    /**
     * Arguments are stored as given, in the order id, name, reason, recommending user id, with no
     * null or empty checks.
     */
    public TalentPoolInfo(String id, String name, String reason, String recommendUserId) {
        this.id = id;
        this.name = name;
        this.reason = reason;
        this.recommendUserId = recommendUserId;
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

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getRecommendUserId() {
        return recommendUserId;
    }

    public void setRecommendUserId(String recommendUserId) {
        this.recommendUserId = recommendUserId;
    }
}
