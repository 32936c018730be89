/*
 * A mutable holder with plain getters and setters for one collaborator entry; no value is checked
 * or converted.
 */
package kd.tdc.oatr.formplugin.web.activity.group;

/**
 * A collaborator of a review group as passed between the group tab and the maintain-collaborators
 * dialog: group, user, status ("1" active, "0" stopped) and operation ("1" add or update, "0"
 * remove).
 */
public class ReviewGroupCollaboratorInfo {

    private long groupId;
    private long userId;
    private String userStatus;
    /**
     * Defaults to "1", so the no-argument and three-argument constructors always produce an
     * add-or-update entry; only the four-argument constructor or setOperate can mark a removal.
     */
    private String operate = "1";

    /**
     * Leaves both ids at 0 and the status null until the setters fill them.
     */
    public ReviewGroupCollaboratorInfo() {
    }

    public ReviewGroupCollaboratorInfo(long groupId, long userId, String userStatus) {
        this.groupId = groupId;
        this.userId = userId;
        this.userStatus = userStatus;
    }

    /**
     * Passing null for operate replaces the "1" default with null.
     */
    public ReviewGroupCollaboratorInfo(long groupId, long userId, String userStatus, String operate) {
        this.groupId = groupId;
        this.userId = userId;
        this.userStatus = userStatus;
        this.operate = operate;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(String userStatus) {
        this.userStatus = userStatus;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }
}
