// Stand-in for the platform's text field property: a scalar text property, also registered at run time on list rows.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class TextProp extends DynamicSimpleProperty {

    public TextProp() {
        super(null, "text");
    }

    public TextProp(String name) {
        super(name, "text");
    }
}
