/*
 * Holds one echelon recommendation: Long ids for the target, readiness, referrer and source, plus
 * a reason and a target display name. The three constructors fill different subsets: the first
 * leaves targetName null, the second leaves id null, and the third sets every field. The ids are
 * Long wrappers, so any of them may be null, and unboxing a null one into a long throws
 * NullPointerException.
 */
package kd.tdc.oatr.common.bo.onlinecalibration;

/**
 * An echelon recommendation: target echelon, readiness, reason, referrer and source.
 */
public class EchelonInfo implements java.io.Serializable {

    private Long id;
    private Long targetId;
    private Long readyId;
    private String reason;
    private Long referrerId;
    private Long sourceId;
    private String targetName;

    public EchelonInfo() {
    }

    public EchelonInfo(Long id, Long targetId, Long readyId, String reason, Long referrerId, Long sourceId) {
        this.id = id;
        this.targetId = targetId;
        this.readyId = readyId;
        this.reason = reason;
        this.referrerId = referrerId;
        this.sourceId = sourceId;
    }

    /**
     * This constructor is told apart from the first one by where the String sits. new
     * EchelonInfo(1L, 2L, "r", 3L, 4L, "n") has its String third, so it lands here with targetId 1
     * and id null. new EchelonInfo(9L, 1L, 2L, "r", 3L, 4L) has it fourth, so it goes to the first
     * constructor and sets id to 9.
     */
    public EchelonInfo(Long targetId, Long readyId, String reason, Long referrerId, Long sourceId, String targetName) {
        this.targetId = targetId;
        this.readyId = readyId;
        this.reason = reason;
        this.referrerId = referrerId;
        this.sourceId = sourceId;
        this.targetName = targetName;
    }

    public EchelonInfo(Long id, Long targetId, Long readyId, String reason, Long referrerId, Long sourceId, String targetName) {
        this.id = id;
        this.targetId = targetId;
        this.readyId = readyId;
        this.reason = reason;
        this.referrerId = referrerId;
        this.sourceId = sourceId;
        this.targetName = targetName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTargetId() {
        return targetId;
    }

    public void setTargetId(Long targetId) {
        this.targetId = targetId;
    }

    public Long getReadyId() {
        return readyId;
    }

    public void setReadyId(Long readyId) {
        this.readyId = readyId;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public Long getReferrerId() {
        return referrerId;
    }

    public void setReferrerId(Long referrerId) {
        this.referrerId = referrerId;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }
}
