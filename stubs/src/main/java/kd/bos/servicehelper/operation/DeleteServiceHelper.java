// Stand-in for the platform's delete service: removes records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** Deletes the records with these ids; returns how many existed. */
    public static int delete(String entityName, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            if (Store.delete(entityName, pk)) {
                count++;
            }
        }
        return count;
    }

    public static int delete(String entityName, QFilter[] filters) {
        return delete(entityName, QueryServiceHelper.query(entityName, "id", filters).stream()
                .map(DynamicObject::getPkValue).toArray());
    }
}
