// Stand-in for the platform's main entity type: the type of an entity's records, built from its metadata.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The stand-in's metadata has no captions: the entity's name stands for it. */
    public LocaleString getDisplayName() {
        return new LocaleString(getName());
    }
}
