// Stand-in for the platform's configurable services: the settable tables (permissions, data rules, code rules, app parameters, locks) that the other stand-in classes answer from.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;

public final class Host {

    private static final Set<String> DENIED = ConcurrentHashMap.newKeySet();
    private static volatile List<Long> permittedOrgs;
    private static final Map<String, QFilter> DATA_RULES = new ConcurrentHashMap<>();
    private static final Map<String, String> CODE_RULES = new ConcurrentHashMap<>();
    private static final Map<String, Long> CODE_COUNTERS = new HashMap<>();
    private static final Map<String, Lock> LOCKS = new HashMap<>();
    private static final Map<String, Object> APP_PARAMS = new ConcurrentHashMap<>();

    /** Puts every table back to its default: everything allowed, no code rules, no app parameters, no locks, user 1. */
    public static synchronized void reset() {
        DENIED.clear();
        permittedOrgs = null;
        DATA_RULES.clear();
        CODE_RULES.clear();
        CODE_COUNTERS.clear();
        LOCKS.clear();
        APP_PARAMS.clear();
        RequestContext.reset();
    }

    // ---- permissions ----

    /** Denies a permission item, an entity, or "entity/permItem". */
    public static void denyPermission(String permItemOrEntity) {
        DENIED.add(permItemOrEntity);
    }

    public static boolean isPermitted(String entity, String permItem) {
        return !(DENIED.contains(String.valueOf(entity)) || DENIED.contains(String.valueOf(permItem))
                || DENIED.contains(entity + "/" + permItem));
    }

    /** The orgs the user may see; null (the default) means all orgs. */
    public static void setPermittedOrgs(List<Long> orgIds) {
        permittedOrgs = orgIds == null ? null : new ArrayList<>(orgIds);
    }

    public static List<Long> getPermittedOrgs() {
        return permittedOrgs == null ? null : new ArrayList<>(permittedOrgs);
    }

    /** A data rule for an entity: the filter its rows must pass; none unless set. */
    public static void setDataRule(String entity, QFilter rule) {
        if (rule == null) {
            DATA_RULES.remove(entity);
        } else {
            DATA_RULES.put(entity, rule);
        }
    }

    public static QFilter getDataRule(String entity) {
        return DATA_RULES.get(entity);
    }

    // ---- code rules ----

    /** Gives an entity a code rule whose numbers are prefix + a running counter. */
    public static void setCodeRule(String entity, String prefix) {
        CODE_RULES.put(entity, prefix == null ? "" : prefix);
    }

    public static String getCodeRulePrefix(String entity) {
        return entity == null ? null : CODE_RULES.get(entity);
    }

    public static synchronized long nextCodeSeq(String entity) {
        long next = CODE_COUNTERS.getOrDefault(entity, 0L) + 1;
        CODE_COUNTERS.put(entity, next);
        return next;
    }

    // ---- app parameters (SystemParamServiceHelper) ----

    /** Sets an application's parameter (for every org); unset (null) unless set, null removes it. */
    public static void setAppParameter(String appId, String key, Object value) {
        if (value == null) {
            APP_PARAMS.remove(appId + "/" + key);
        } else {
            APP_PARAMS.put(appId + "/" + key, value);
        }
    }

    public static Object getAppParameter(String appId, String key) {
        return APP_PARAMS.get(appId + "/" + key);
    }

    // ---- mutex lock table ----

    /** One held lock: who holds it (page id and user). */
    public static final class Lock {
        public final String owner;
        public final long userId;

        Lock(String owner, long userId) {
            this.owner = owner;
            this.userId = userId;
        }
    }

    /** Takes the lock for owner unless another owner holds it; returns the holder after the call. */
    public static synchronized Lock lock(String key, String owner, long userId) {
        Lock held = LOCKS.get(key);
        if (held == null) {
            held = new Lock(owner, userId);
            LOCKS.put(key, held);
        }
        return held;
    }

    public static synchronized Lock getLock(String key) {
        return LOCKS.get(key);
    }

    public static synchronized void unlock(String key) {
        LOCKS.remove(key);
    }

    /** Frees every lock the owner holds. */
    public static synchronized void unlockAll(String owner) {
        LOCKS.values().removeIf(l -> l.owner.equals(owner));
    }
}
