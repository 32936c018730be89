// Stand-in for the platform's data entity type: a named set of properties, built from the stand-in's metadata.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.host.Meta;

public class DynamicObjectType implements Serializable {

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    /** A type named after an entity gets the fields that entity's metadata declares. */
    public DynamicObjectType(String name) {
        this(name, Meta.of(name).getFields());
    }

    protected DynamicObjectType(String name, Map<String, Meta.FieldMeta> fields) {
        this.name = name;
        registerProperty(new DynamicSimpleProperty("id", "long"));
        if (fields != null) {
            fields.forEach((fieldName, fm) -> registerProperty(toProperty(fieldName, fm)));
        }
    }

    /** A type with the given fields (entry rows, query rows), not read from metadata. */
    public static DynamicObjectType of(String name, Map<String, Meta.FieldMeta> fields) {
        return new DynamicObjectType(name, fields);
    }

    private static DynamicProperty toProperty(String name, Meta.FieldMeta fm) {
        String type = fm.type == null ? "text" : fm.type;
        switch (type) {
            case "basedata":
                return new BasedataProp(name, fm.ref);
            case "mulbasedata":
                return new MulBasedataProp(name, fm.ref);
            case "entry":
                return new EntryProp(name, of(name, fm.fields));
            case "text":
                return new TextProp(name);
            default:
                return new DynamicSimpleProperty(name, type, fm.defaultValue);
        }
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public void registerSimpleProperty(DynamicSimpleProperty property) {
        registerProperty(property);
    }

    /** Adds a property, replacing one of the same name. */
    public void registerProperty(DynamicProperty property) {
        IDataEntityProperty old = properties.get(property.getName());
        if (old != null) {
            properties.remove(old);
        }
        properties.add(property);
    }

    @Override
    public String toString() {
        return "DynamicObjectType(" + name + ")";
    }
}
