// Stand-in for the platform's base-data field property: a reference to a record of another entity.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;

public class BasedataProp extends DynamicProperty {

    private String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        setName(name);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The filters declared on the field; the stand-in's metadata declares none. */
    public List<QFilter> buildCoreFilterByString(IDataModel model) {
        return new ArrayList<>();
    }
}
