// Stand-in for the platform's transactions: required() joins the open transaction or starts one over the store.
package kd.bos.db.tx;

import kd.bos.host.Store;

public final class TX {

    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);
    private static final ThreadLocal<boolean[]> ROLLBACK = ThreadLocal.withInitial(() -> new boolean[1]);

    /** Starts a transaction (the outermost one remembers the store's content) or joins the open one. */
    public static TXHandle required(String name) {
        boolean outermost = DEPTH.get()[0]++ == 0;
        if (outermost) {
            ROLLBACK.get()[0] = false;
        }
        return new TXHandle(outermost ? Store.snapshot() : null);
    }

    static void markRollbackOnly() {
        ROLLBACK.get()[0] = true;
    }

    /** Ends a handle; when the outermost ends after a rollback mark, the store goes back. */
    static void end(Object snapshot) {
        DEPTH.get()[0]--;
        if (snapshot != null && ROLLBACK.get()[0]) {
            Store.restore(snapshot);
            ROLLBACK.get()[0] = false;
        }
    }
}
