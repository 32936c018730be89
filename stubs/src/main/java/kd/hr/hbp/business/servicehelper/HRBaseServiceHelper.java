// Stand-in for the platform's per-entity data helper: query/load/save/delete one entity's records in the in-memory store.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HRBaseServiceHelper {

    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** An empty record of the entity (declared entries as empty collections, id 0 until saved). */
    public DynamicObject generateEmptyDynamicObject() {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    private static QFilter[] byId(Object pk) {
        return new QFilter[]{new QFilter("id", "=", pk)};
    }

    private static DynamicObject first(DynamicObject[] found) {
        return found.length == 0 ? null : found[0];
    }

    // Whole records: entries as rows, base data as objects.

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return ORM.create().load(entityName, selectFields, filters, orderBy);
    }

    public DynamicObject queryOne(Object pk) {
        return queryOne(null, pk);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return first(query(selectFields, byId(pk)));
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return first(query(selectFields, filters));
    }

    public DynamicObject[] load(String selectFields, QFilter[] filters) {
        return query(selectFields, filters);
    }

    public DynamicObject loadOne(Object pk) {
        return queryOne(null, pk);
    }

    public DynamicObject loadOne(String selectFields, QFilter[] filters) {
        return queryOne(selectFields, filters);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(null, filters);
    }

    // Flat rows: just the selected values under their select names / aliases.

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalArray(selectFields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(selectFields, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return ORM.create().query(entityName, selectFields, filters, orderBy, -1);
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        return queryOriginalOne(selectFields, byId(pk));
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = ORM.create().query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public boolean isExists(Object pk) {
        return isExists(byId(pk));
    }

    public boolean isExists(QFilter[] filters) {
        return count(filters) > 0;
    }

    public int count(QFilter[] filters) {
        return ORM.create().count(entityName, filters);
    }

    // Writes.

    /** Saves the records (ids assigned when 0); returns them. */
    public DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            Store.save(entityName, obj);
        }
        return dataEntities;
    }

    public Object saveOne(DynamicObject dataEntity) {
        return Store.save(entityName, dataEntity);
    }

    /** Writes existing records back. */
    public void updateDatas(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    /** Deletes by ids (records given instead of ids count by their id). */
    public void delete(Object[] pks) {
        for (Object pk : pks) {
            Store.delete(entityName, pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk);
        }
    }

    public void delete(Object pk) {
        delete(new Object[]{pk});
    }

    public void deleteByFilter(QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : queryOriginalCollection("id", filters)) {
            ids.add(row.getPkValue());
        }
        delete(ids.toArray());
    }
}
