// Stand-in for the platform's afterDeleteRow event: the entry property the rows were deleted from.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;

public class AfterDeleteRowEventArgs extends EventObject {

    private final transient EntryProp entryProp;

    public AfterDeleteRowEventArgs(Object source, EntryProp entryProp) {
        super(source);
        this.entryProp = entryProp;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }
}
