// Stand-in for the platform's transaction handle: a rolled-back transaction puts the store back as it was.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final Object snapshot;
    private boolean closed;

    TXHandle(Object snapshot) {
        this.snapshot = snapshot;
    }

    public void markRollback() {
        TX.markRollbackOnly();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.end(snapshot);
    }
}
