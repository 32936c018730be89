// Stand-in for the platform's database: one JVM-wide in-memory store, entity name -> rows by id, ids from one counter.
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public final class Store {

    // past the int range, as 64-bit record ids are (a JSON array of ids parses back as Longs)
    private static final long FIRST_ID = 1_000_000_000_000L;

    private static final Map<String, Map<Object, DynamicObject>> DATA = new HashMap<>();
    private static long lastId = FIRST_ID;

    /** Empties the store (tests call it between cases). */
    public static synchronized void clear() {
        DATA.clear();
        lastId = FIRST_ID;
    }

    public static synchronized long nextId() {
        return ++lastId;
    }

    /** Ids are kept as Long when numeric, so 5, 5L and "5" name the same row. */
    public static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id != null) {
            try {
                return Long.parseLong(id.toString().trim());
            } catch (NumberFormatException e) {
                return id.toString();
            }
        }
        return null;
    }

    /** No id: null, 0 or blank (a record not saved yet, an unset reference). */
    public static boolean isEmptyId(Object id) {
        Object k = key(id);
        return k == null || Long.valueOf(0L).equals(k) || k.toString().trim().isEmpty();
    }

    /** Stores a copy of the object; it and its entry rows get ids first when they have none. */
    public static synchronized Object save(String entity, DynamicObject obj) {
        assignIds(obj);
        Object id = key(obj.getPkValue());
        obj.getDataEntityState().setFromDatabase(true);
        DATA.computeIfAbsent(table(entity), e -> new LinkedHashMap<>()).put(id, copy(obj));
        return id;
    }

    private static void assignIds(DynamicObject obj) {
        if (isEmptyId(obj.getPkValue())) {
            obj.set("id", nextId());
        } else if (key(obj.getPkValue()) instanceof Long) {
            lastId = Math.max(lastId, (Long) key(obj.getPkValue()));
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                int seq = 1;
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    assignIds(row);
                    if (row.containsProperty("seq")) {
                        row.set("seq", seq);
                    }
                    seq++;
                }
            }
        }
    }

    /** The rows an entity lives in: those of the entity its metadata names (a second form over the same records). */
    private static String table(String entity) {
        return entity == null ? null : Meta.of(entity).getEntity();
    }

    /** A copy of the stored row, or null. */
    public static synchronized DynamicObject get(String entity, Object id) {
        Map<Object, DynamicObject> rows = DATA.get(table(entity));
        DynamicObject row = rows == null ? null : rows.get(key(id));
        return row == null ? null : copy(row);
    }

    /** Copies of all rows of the entity, in insertion order. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> result = new ArrayList<>();
        Map<Object, DynamicObject> rows = DATA.get(table(entity));
        if (rows != null) {
            rows.values().forEach(r -> result.add(copy(r)));
        }
        return result;
    }

    public static synchronized boolean delete(String entity, Object id) {
        Map<Object, DynamicObject> rows = DATA.get(table(entity));
        return rows != null && rows.remove(key(id)) != null;
    }

    /** A deep copy: entries and referenced objects are copied too. */
    public static DynamicObject copy(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDynamicObjectType());
        copy.getDataEntityState().setFromDatabase(obj.getDataEntityState().getFromDatabase());
        for (String name : obj.valueNames()) {
            Object v = obj.get(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(copy(row));
                }
            } else if (v instanceof DynamicObject) {
                copy.set(name, copy((DynamicObject) v));
            } else {
                copy.set(name, v);
            }
        }
        return copy;
    }

    /** The whole content, for a transaction to roll back to. */
    public static synchronized Object snapshot() {
        Map<String, Map<Object, DynamicObject>> snap = new HashMap<>();
        DATA.forEach((entity, rows) -> {
            Map<Object, DynamicObject> copies = new LinkedHashMap<>();
            rows.forEach((id, row) -> copies.put(id, copy(row)));
            snap.put(entity, copies);
        });
        return snap;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        DATA.clear();
        DATA.putAll((Map<String, Map<Object, DynamicObject>>) snapshot);
    }
}
