// Stand-in for the platform's before-bind-data listener of a bill list control: called before the list reads its rows.
package kd.bos.list.events;

import java.util.EventObject;

public interface BeforeBindDataListener {
    void beforeBindData(EventObject e);
}
