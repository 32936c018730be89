// Stand-in for the platform's ORM: reads the in-memory store (kd.bos.host.Store) with filters, select lists and order by.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ORM {

    /** How deep references of a loaded record are refreshed from the store. */
    private static final int REFERENCE_DEPTH = 3;

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }

    /**
     * Whole records (entries as rows, base data as objects) matching all filters, in the given order.
     * Select items with an alias also come back under the alias.
     */
    public DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        List<Match> matches = wholeRecords(entityName, filters);
        sort(matches, orderBy);
        List<String[]> items = selectItems(selectFields);
        DynamicObject[] result = new DynamicObject[matches.size()];
        for (int i = 0; i < result.length; i++) {
            DynamicObject record = matches.get(i).record;
            for (String[] item : items) {
                if (!item[0].equals(item[1])) {
                    record.set(item[1], flatValue(record, Collections.emptyMap(), item[0]));
                }
            }
            result[i] = record;
        }
        return result;
    }

    /**
     * Flat rows with just the selected values, each under its select name or alias ("a.b", "a.b as c", "a.b c").
     * Selecting fields of an entry gives one row per entry row (a join); base data gives its id.
     */
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> items = selectItems(selectFields);
        DynamicObjectType rowType = DynamicObjectType.of(entityName, null);
        for (String[] item : items) {
            rowType.registerProperty(new DynamicSimpleProperty(item[1], null));
        }
        List<String> selected = items.stream().map(item -> item[0]).collect(Collectors.toList());
        List<Match> matches = new ArrayList<>();
        for (DynamicObject record : records(entityName)) {
            for (Map<String, DynamicObject> bound : combinations(record, entries(record, selected))) {
                if (matchesOnOneRow(record, bound, filters)) {
                    matches.add(new Match(record, bound));
                }
            }
        }
        sort(matches, orderBy);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (Match m : matches) {
            if (top > 0 && rows.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String[] item : items) {
                Object value = flatValue(m.record, m.bound, item[0]);
                String head = item[0].split("\\.")[0];
                // an id column of an entry row missing from the outer join reads 0, as a number column does
                if (value == null && item[0].endsWith(".id") && m.bound.containsKey(head) && m.bound.get(head) == null) {
                    value = 0L;
                }
                row.set(item[1], value);
            }
            rows.add(row);
        }
        return rows;
    }

    public int count(String entityName, QFilter[] filters) {
        return wholeRecords(entityName, filters).size();
    }

    /** The records matching all filters, no entry row bound. */
    private static List<Match> wholeRecords(String entityName, QFilter[] filters) {
        List<Match> matches = new ArrayList<>();
        for (DynamicObject record : records(entityName)) {
            if (matchesOnOneRow(record, Collections.emptyMap(), filters)) {
                matches.add(new Match(record, Collections.emptyMap()));
            }
        }
        return matches;
    }

    private static final class Match {
        final DynamicObject record;
        final Map<String, DynamicObject> bound;

        Match(DynamicObject record, Map<String, DynamicObject> bound) {
            this.record = record;
            this.bound = bound;
        }
    }

    /** Copies of the stored records, references refreshed from the store. */
    private static List<DynamicObject> records(String entityName) {
        List<DynamicObject> records = Store.all(entityName);
        records.forEach(r -> resolve(r, REFERENCE_DEPTH));
        return records;
    }

    /** Replaces declared base-data values by the current stored record of that id. */
    private static void resolve(DynamicObject obj, int depth) {
        if (depth <= 0) {
            return;
        }
        for (IDataEntityProperty p : new ArrayList<>(obj.getDynamicObjectType().getProperties())) {
            Object v = obj.get(p.getName());
            if (p instanceof BasedataProp && v instanceof DynamicObject) {
                DynamicObject fresh = Store.get(((BasedataProp) p).getBaseEntityId(), ((DynamicObject) v).getPkValue());
                if (fresh != null) {
                    resolve(fresh, depth - 1);
                    obj.set(p.getName(), fresh);
                }
            } else if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    resolve(row, depth);
                }
            }
        }
    }

    /** Every choice of one row per named entry (an empty entry gives a null row, like an outer join). */
    private static List<Map<String, DynamicObject>> combinations(DynamicObject record, List<String> entries) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        for (String entry : entries) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            DynamicObjectCollection rows = record.getDynamicObjectCollection(entry);
            for (Map<String, DynamicObject> partial : result) {
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> m = new HashMap<>(partial);
                    m.put(entry, null);
                    next.add(m);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> m = new HashMap<>(partial);
                    m.put(entry, row);
                    next.add(m);
                }
            }
            result = next;
        }
        return result;
    }

    /** Whether the filters hold on one row of each entry they test (besides the bound ones): conditions on one entry meet on one row. */
    private static boolean matchesOnOneRow(DynamicObject record, Map<String, DynamicObject> bound, QFilter[] filters) {
        List<String> properties = new ArrayList<>();
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                properties.addAll(filter.getProperties());
            }
        }
        List<String> entries = entries(record, properties);
        entries.removeAll(bound.keySet());
        for (Map<String, DynamicObject> rows : combinations(record, entries)) {
            rows.putAll(bound);
            if (matches(record, rows, filters)) {
                return true;
            }
        }
        return false;
    }

    /** The record's entries that the dotted paths start with, in order. */
    private static List<String> entries(DynamicObject record, List<String> paths) {
        List<String> entries = new ArrayList<>();
        for (String path : paths) {
            String head = String.valueOf(path).split("\\.")[0];
            if (record.getDynamicObjectType().getProperty(head) instanceof DynamicCollectionProperty && !entries.contains(head)) {
                entries.add(head);
            }
        }
        return entries;
    }

    private static boolean matches(DynamicObject record, Map<String, DynamicObject> bound, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter filter : filters) {
            if (filter != null && !filter.matches(path -> values(record, bound, path))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The values at a dotted path: through base data objects, and through every row of an entry
     * (only the bound row when the entry is bound). Base data at the end of the path gives its id.
     */
    private static List<Object> values(DynamicObject record, Map<String, DynamicObject> bound, String path) {
        List<Object> current = new ArrayList<>();
        current.add(record);
        String[] segments = path.split("\\.");
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            List<Object> next = new ArrayList<>();
            for (Object obj : current) {
                if (obj instanceof DynamicObject) {
                    DynamicObject o = (DynamicObject) obj;
                    if (i == 0 && bound.containsKey(segment)) {
                        next.add(bound.get(segment));
                        continue;
                    }
                    Object v = o.get(segment);
                    if (v instanceof DynamicObjectCollection) {
                        next.addAll((DynamicObjectCollection) v);
                    } else {
                        next.add(v);
                    }
                } else if (obj != null && "id".equals(segment)) {
                    next.add(obj); // a reference kept as its bare id
                } else {
                    next.add(null);
                }
            }
            current = next;
        }
        List<Object> result = new ArrayList<>();
        for (Object v : current) {
            result.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
        return result;
    }

    private static Object flatValue(DynamicObject record, Map<String, DynamicObject> bound, String path) {
        List<Object> values = values(record, bound, path);
        return values.isEmpty() ? null : values.get(0);
    }

    /** [path, name] pairs of a select list. */
    private static List<String[]> selectItems(String selectFields) {
        List<String[]> items = new ArrayList<>();
        if (selectFields == null) {
            return items;
        }
        for (String part : selectFields.split(",")) {
            String[] tokens = part.trim().split("\\s+");
            if (tokens[0].isEmpty() || "*".equals(tokens[0])) {
                continue;
            }
            String name = tokens[tokens.length - 1];
            items.add(new String[]{tokens[0], name});
        }
        return items;
    }

    private static void sort(List<Match> matches, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Match> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] tokens = part.trim().split("\\s+");
            if (tokens[0].isEmpty()) {
                continue;
            }
            String path = tokens[0];
            boolean desc = tokens.length > 1 && "desc".equalsIgnoreCase(tokens[1]);
            Comparator<Match> c = (x, y) -> QFilter.sortOrder(flatValue(x.record, x.bound, path), flatValue(y.record, y.bound, path));
            if (desc) {
                c = c.reversed();
            }
            comparator = comparator == null ? c : comparator.thenComparing(c);
        }
        if (comparator != null) {
            matches.sort(comparator);
        }
    }

}
