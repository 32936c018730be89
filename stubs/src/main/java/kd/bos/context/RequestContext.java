// Stand-in for the platform's request context: the current user and organisation, settable (defaults: user 1, org 1).
package kd.bos.context;

public class RequestContext {

    private static volatile RequestContext current = new RequestContext();

    private long currUserId = 1L;
    private long orgId = 1L;

    public static RequestContext get() {
        return current;
    }

    /** Back to the defaults (Host.reset calls it). */
    public static void reset() {
        current = new RequestContext();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }
}
