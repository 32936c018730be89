// Stand-in for the platform's main entity type: the type of an entity's records, built from its metadata.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Meta;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The caption its metadata declares, else the entity's name. */
    public LocaleString getDisplayName() {
        String caption = Meta.of(getName()).getName();
        return new LocaleString(caption != null ? caption : getName());
    }
}
