// Stand-in for the platform's multi-select base-data property: rows holding "fbasedataid" references.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Meta;

public class MulBasedataProp extends DynamicCollectionProperty {

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, itemType(name, baseEntityId));
    }

    private static DynamicObjectType itemType(String name, String ref) {
        Meta.FieldMeta fm = new Meta.FieldMeta();
        fm.type = "basedata";
        fm.ref = ref;
        Map<String, Meta.FieldMeta> fields = new LinkedHashMap<>();
        fields.put("fbasedataid", fm);
        return DynamicObjectType.of(name, fields);
    }
}
