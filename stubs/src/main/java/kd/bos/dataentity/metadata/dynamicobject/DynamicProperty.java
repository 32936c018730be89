// Stand-in for the platform's base property class: the name of a field.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class DynamicProperty implements IDataEntityProperty, Serializable {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(LocaleString displayName) {
    }

    public void setAlias(String alias) {
    }

    public void setDbIgnore(boolean dbIgnore) {
    }

    public void setMustInput(boolean mustInput) {
    }

    /** The value a new record holds for this property. */
    public Object defaultValue() {
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + name + ")";
    }
}
