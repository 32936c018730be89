// Stand-in for the platform's data entity state: whether the record came from (or was written to) the store.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class DataEntityState implements Serializable {

    private boolean fromDatabase;
    private final Set<String> bizChanged = new HashSet<>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** Whether the user changed the property (the form's model marks it on setValue). */
    public boolean isBizChanged(String propertyName) {
        return bizChanged.contains(propertyName);
    }

    public void setBizChanged(String propertyName, boolean changed) {
        if (changed) {
            bizChanged.add(propertyName);
        } else {
            bizChanged.remove(propertyName);
        }
    }
}
