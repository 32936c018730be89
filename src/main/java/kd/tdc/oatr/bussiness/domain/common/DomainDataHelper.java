/*
 * Small shared helpers of the domain services: full loads by filter or by id, null-free filter
 * arrays, and flat rows (one per entry row) like the platform's original-array queries give.
 */
package kd.tdc.oatr.bussiness.domain.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class DomainDataHelper {

    private DomainDataHelper() {
    }

    /**
     * Full records of the entity that match all the given filters (null filters are skipped).
     */
    public static DynamicObject[] load(String entity, QFilter... filters) {
        DynamicObject[] result = new HRBaseServiceHelper(entity).loadDynamicObjectArray(filters(filters));
        return result == null ? new DynamicObject[0] : result;
    }

    /**
     * Full records of the entity with the given ids; an empty id list gives an empty array.
     */
    public static DynamicObject[] loadByIds(String entity, Collection<Long> ids, QFilter... filters) {
        if (ids == null || ids.isEmpty()) {
            return new DynamicObject[0];
        }
        List<QFilter> all = new ArrayList<>();
        all.add(new QFilter("id", "in", new ArrayList<>(ids)));
        all.addAll(Arrays.asList(filters(filters)));
        return load(entity, all.toArray(new QFilter[0]));
    }

    /**
     * The full record with this id, or null.
     */
    public static DynamicObject loadById(String entity, Object id) {
        if (id == null) {
            return null;
        }
        Long longId = toLong(id);
        if (longId == null) {
            return null;
        }
        DynamicObject[] result = load(entity, new QFilter("id", "=", longId));
        return result.length == 0 ? null : result[0];
    }

    /**
     * The filters without nulls.
     */
    public static QFilter[] filters(QFilter... filters) {
        if (filters == null) {
            return new QFilter[0];
        }
        return Arrays.stream(filters).filter(Objects::nonNull).toArray(QFilter[]::new);
    }

    /**
     * A flat row of the entity, holding the given values under their (possibly dotted) names.
     */
    public static DynamicObject flatRow(String entity, Map<String, Object> values) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        values.forEach(row::set);
        return row;
    }

    /**
     * A base-data value as its record: the value itself when it is one, else the record of the
     * entity with that id (null when empty or absent).
     */
    public static DynamicObject ref(Object value, String entity) {
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        long id = idOf(value);
        return id == 0L ? null : loadById(entity, id);
    }

    /**
     * The id of a base-data value (a record or a number), 0 when empty.
     */
    public static long idOf(Object value) {
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            Long id = toLong(pk);
            return id == null ? 0L : id;
        }
        Long id = toLong(value);
        return id == null ? 0L : id;
    }

    /**
     * The id of a base-data value, null when empty (to clear a base-data field).
     */
    public static Long idOrNull(Object value) {
        long id = idOf(value);
        return id == 0L ? null : id;
    }

    /**
     * A number or numeric text as a Long, else null.
     */
    public static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
