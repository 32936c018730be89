/*
 * Data mutexes of the review tool pages that are taken outside a form of their own: a page takes
 * the "modify" lock of review groups while their collaborators are maintained in a dialog and frees
 * it when the dialog returns, and delete checks whether someone holds such a lock.
 */
package kd.tdc.oatr.formplugin.web.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.operate.MutexHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class ReviewToolMutexHelper {

    private ReviewToolMutexHelper() {
    }

    /**
     * Takes the lock of one record for the current user. True when it was free or is already held
     * by the current user; otherwise false, with the reason appended to msg.
     */
    public static boolean requireMutex(String entityNumber, Object dataId, String operationKey, StringBuilder msg) {
        return MutexHelper.require(entityNumber, String.valueOf(dataId), operationKey, msg);
    }

    /**
     * Frees the lock of one record, whoever holds it.
     */
    public static void releaseMutex(String entityNumber, Object dataId, String operationKey) {
        MutexHelper.release(entityNumber, String.valueOf(dataId), operationKey);
    }

    /**
     * The locks held on the given records: one object per held lock, with the record id
     * (dataobjid), the entity, the operation and the holding user (user, a bos_user record).
     * An empty array when none of the records is locked.
     */
    public static DynamicObject[] checkHasMutex(String entityNumber, List<Object> dataIds, String operationKey) {
        List<DynamicObject> locks = new ArrayList<>();
        if (dataIds == null) {
            return new DynamicObject[0];
        }
        DynamicObjectType lockType = new DynamicObjectType("mutexlock");
        for (Object dataId : dataIds) {
            Long holder = MutexHelper.getLockUserId(entityNumber, String.valueOf(dataId), operationKey);
            if (holder == null) {
                continue;
            }
            DynamicObject lock = new DynamicObject(lockType);
            lock.set("entitynumber", entityNumber);
            lock.set("dataobjid", String.valueOf(dataId));
            lock.set("operationkey", operationKey);
            lock.set("user", loadUser(holder));
            locks.add(lock);
        }
        return locks.toArray(new DynamicObject[0]);
    }

    // The holder from the user table; a user missing there is shown by its id.
    private static DynamicObject loadUser(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user == null) {
            user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            user.set("id", userId);
            user.set("name", String.valueOf(userId));
        }
        return user;
    }
}
