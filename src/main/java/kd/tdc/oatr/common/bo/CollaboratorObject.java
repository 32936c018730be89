/*
 * Holds one pairing of a collaborator with a review object, each by record id and number, as a
 * mutable bean with no logic of its own.
 */
package kd.tdc.oatr.common.bo;

/**
 * A review object with its collaborator (ids and numbers).
 */
public class CollaboratorObject {

    /**
     * Ids are primitive long, so the no-arg constructor leaves both ids at 0 and both numbers null
     * until set; 0 is also what DomainDataHelper.idOf gives for an empty reference.
     */
    private long collId;
    private String collNumber;
    private long objId;
    private String objNumber;

    public CollaboratorObject() {
    }

    public CollaboratorObject(long collId, String collNumber, long objId, String objNumber) {
        this.collId = collId;
        this.collNumber = collNumber;
        this.objId = objId;
        this.objNumber = objNumber;
    }

    public long getCollId() {
        return collId;
    }

    public void setCollId(long collId) {
        this.collId = collId;
    }

    public String getCollNumber() {
        return collNumber;
    }

    public void setCollNumber(String collNumber) {
        this.collNumber = collNumber;
    }

    public long getObjId() {
        return objId;
    }

    public void setObjId(long objId) {
        this.objId = objId;
    }

    public String getObjNumber() {
        return objNumber;
    }

    public void setObjNumber(String objNumber) {
        this.objNumber = objNumber;
    }
}
