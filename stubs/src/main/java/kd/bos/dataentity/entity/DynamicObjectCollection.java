// Stand-in for the platform's collection of data entities: entry rows (addNew) or query result rows.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private DynamicObjectType type;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        if (type == null && !isEmpty() && get(0) != null) {
            return get(0).getDynamicObjectType();
        }
        return type;
    }

    /** Adds an empty row of the collection's type and returns it. */
    public DynamicObject addNew() {
        if (type == null) {
            type = isEmpty() ? DynamicObjectType.of("", null) : get(0).getDynamicObjectType();
        }
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
