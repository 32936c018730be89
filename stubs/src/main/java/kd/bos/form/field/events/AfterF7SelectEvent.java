// Stand-in for the platform's after-F7 event: the field's control and the picked primary keys.
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterF7SelectEvent extends EventObject {

    private final Object[] selectedPks;

    public AfterF7SelectEvent(Object source, Object[] selectedPks) {
        super(source);
        this.selectedPks = selectedPks == null ? new Object[0] : selectedPks.clone();
    }
}
