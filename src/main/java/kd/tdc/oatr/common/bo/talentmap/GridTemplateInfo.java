package kd.tdc.oatr.common.bo.talentmap;

/**
 * Grid-template section of the talent map configuration: template id, name and lock.
 */
public class GridTemplateInfo {

    private String id;
    private String name;
    private boolean lock;

    public GridTemplateInfo() {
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

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }
}
