// Stand-in for the platform's custom (front-end component) control: records the data sent to it; its lock setting comes from the metadata.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class CustomControl extends Control {

    private final List<Object> sent = new ArrayList<>();
    private String lock;

    /** Sends data to the component; every payload is kept in order. */
    public void setData(Object data) {
        sent.add(data);
    }

    /** The last data sent, null if none. */
    public Object getData() {
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    /** All data sent, in order. */
    public List<Object> getSentData() {
        return new ArrayList<>(sent);
    }

    /** The lock setting: text of the statuses in which the control is locked (metadata "lock"), "" if none. */
    public String getLock() {
        if (lock != null) {
            return lock;
        }
        Object declared = getDecl().get("lock");
        return declared == null ? "" : String.valueOf(declared);
    }
}
