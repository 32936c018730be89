// Stand-in for the platform's collection property: a field whose value is a DynamicObjectCollection of rows.
package kd.bos.dataentity.metadata.dynamicobject;

public abstract class DynamicCollectionProperty extends DynamicProperty {

    private DynamicObjectType itemType;

    protected DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        setName(name);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
