// Stand-in for the platform's simple (scalar) property: a field of a metadata type (text, integer, decimal, ...).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

public class DynamicSimpleProperty extends DynamicProperty {

    private String fieldType;
    private Object declaredDefault;

    public DynamicSimpleProperty(String name, String fieldType) {
        setName(name);
        this.fieldType = fieldType;
    }

    /** A field whose metadata declares a default value. */
    public DynamicSimpleProperty(String name, String fieldType, Object declaredDefault) {
        this(name, fieldType);
        this.declaredDefault = declaredDefault;
    }

    public String getFieldType() {
        return fieldType;
    }

    @Override
    public Object defaultValue() {
        if (declaredDefault != null) {
            return declaredDefault;
        }
        if (fieldType == null) {
            return null;
        }
        switch (fieldType) {
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "text":
            case "combo":
                return "";
            default:
                return null;
        }
    }
}
