// Stand-in for the platform's save service: writes records to the in-memory store (ids assigned when 0).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public final class SaveServiceHelper {

    /** Saves each record under its type's entity; returns the same objects, now with ids. */
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            save(obj.getDynamicObjectType().getName(), obj);
        }
        return dataEntities;
    }

    /** Stores one record; an empty number is first taken from the entity's code rule, if it has one. */
    static Object save(String entity, DynamicObject obj) {
        String number = obj.getString("number");
        if ((number == null || number.trim().isEmpty()) && CodeRuleServiceHelper.getCodeRule(entity, obj, null) != null) {
            obj.set("number", CodeRuleServiceHelper.getNumber(entity, obj, null));
        }
        return Store.save(entity, obj);
    }
}
