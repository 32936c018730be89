// Stand-in for the platform's mutex lock description: which entity, record and operation a lock covers.
package kd.bos.mutex.impl;

public class MutexLockInfo {

    private String entityNumber;
    private String dataObjId;
    private String operationKey;
    private boolean strict;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public void setDataObjId(String dataObjId) {
        this.dataObjId = dataObjId;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public boolean isStrict() {
        return strict;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    /** The lock table key. */
    public static String key(String entityNumber, String dataObjId, String operationKey) {
        return entityNumber + "|" + dataObjId + "|" + operationKey;
    }

    public String key() {
        return key(entityNumber, dataObjId, operationKey);
    }
}
