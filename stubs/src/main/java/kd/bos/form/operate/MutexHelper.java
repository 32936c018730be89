// Stand-in for the platform's form mutex helper: takes and frees locks in Host's in-memory lock table on behalf of a view (its page id).
package kd.bos.form.operate;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.mutex.impl.MutexLockInfo;

public final class MutexHelper {

    /**
     * Takes the lock for the view. True when it was free or already held by this view; a strict lock
     * held by another page, or any lock held by another user, refuses and writes why into msg.
     */
    public static boolean require(IFormView view, MutexLockInfo lockInfo, StringBuilder msg) {
        long userId = RequestContext.get().getCurrUserId();
        String owner = view.getPageId();
        Host.Lock held = Host.lock(lockInfo.key(), owner, userId);
        if (held.owner.equals(owner) || (!lockInfo.isStrict() && held.userId == userId)) {
            return true;
        }
        if (msg != null) {
            msg.append(String.format("数据正在被用户（%s）操作，请稍后再试。", held.userId));
        }
        return false;
    }

    /**
     * Takes the lock for the current user outside a view. True when it was free or the user already
     * holds it; another user's lock refuses and writes why into msg.
     */
    public static boolean require(String entityNumber, String dataObjId, String operationKey, StringBuilder msg) {
        long userId = RequestContext.get().getCurrUserId();
        Host.Lock held = Host.lock(MutexLockInfo.key(entityNumber, dataObjId, operationKey), "user:" + userId, userId);
        if (held.userId == userId) {
            return true;
        }
        if (msg != null) {
            msg.append(String.format("数据正在被用户（%s）操作，请稍后再试。", held.userId));
        }
        return false;
    }

    /** The id of the user holding the lock, or null when it is free. */
    public static Long getLockUserId(String entityNumber, String dataObjId, String operationKey) {
        Host.Lock held = Host.getLock(MutexLockInfo.key(entityNumber, dataObjId, operationKey));
        return held == null ? null : held.userId;
    }

    /** Frees every lock the view holds. */
    public static void release(IFormView view) {
        Host.unlockAll(view.getPageId());
    }

    /** Frees one lock whoever holds it. */
    public static void release(String entityNumber, String dataObjId, String operationKey) {
        Host.unlock(MutexLockInfo.key(entityNumber, dataObjId, operationKey));
    }
}
