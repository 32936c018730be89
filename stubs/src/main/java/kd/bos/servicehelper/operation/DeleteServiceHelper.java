// Stand-in for the platform's delete service: removes records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.host.Store;

public final class DeleteServiceHelper {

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
}
