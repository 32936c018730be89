package kd.tdc.oatr.common.bo.talentmap;

/**
 * Default-map section of the talent map configuration: the flag and its lock.
 */
public class DefaultMapInfo {

    private boolean value;
    private boolean lock;

    public DefaultMapInfo() {
    }

    public boolean isValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }
}
