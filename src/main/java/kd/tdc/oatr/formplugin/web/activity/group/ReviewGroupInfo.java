/*
 * A mutable holder with plain getters and setters for one group; the only conversion is in the
 * constructor that takes the sort number as text.
 */
package kd.tdc.oatr.formplugin.web.activity.group;

/**
 * A review group passed to the maintain-collaborators dialog: id, sort number and number.
 */
public class ReviewGroupInfo {

    private long groupId;
    private int sortNum;
    private String number;

    public ReviewGroupInfo() {
    }

    /**
     * The sort number arrives as text and goes through Integer.parseInt, so "3" becomes 3, while
     * null, blank or non-numeric text throws NumberFormatException.
     */
    public ReviewGroupInfo(long groupId, String sortNum, String number) {
        this.groupId = groupId;
        this.sortNum = Integer.parseInt(sortNum);
        this.number = number;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public int getSortNum() {
        return sortNum;
    }

    public void setSortNum(int sortNum) {
        this.sortNum = sortNum;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
