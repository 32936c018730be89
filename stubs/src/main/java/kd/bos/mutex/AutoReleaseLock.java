// Stand-in for the platform's auto-release lock registry: remembers locks to free together; close() frees them in Host's lock table.
package kd.bos.mutex;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Host;
import kd.bos.mutex.impl.MutexLockInfo;

public class AutoReleaseLock implements AutoCloseable {

    private final List<String> keys = new ArrayList<>();

    public static AutoReleaseLock create() {
        return new AutoReleaseLock();
    }

    /** Registers a held lock for release. */
    public AutoReleaseLock register(String dataObjId, String entityNumber, String operationKey) {
        keys.add(MutexLockInfo.key(entityNumber, dataObjId, operationKey));
        return this;
    }

    @Override
    public void close() {
        keys.forEach(Host::unlock);
        keys.clear();
    }
}
