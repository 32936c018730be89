// Stand-in for the platform's list data provider: reads one page of the listed entity from the store with the list's filters and order.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderByExpr;
    // null: whole records; else flat query rows of these fields (entry fields give one row per entry row)
    private String selectFields;

    public void setEntityId(String entityId) { this.entityId = entityId; }
    public void setQFilters(List<QFilter> qFilters) { this.qFilters = qFilters == null ? new ArrayList<>() : qFilters; }
    public void setOrderByExpr(String orderByExpr) { this.orderByExpr = orderByExpr; }
    public void setSelectFields(String selectFields) { this.selectFields = selectFields; }

    // Rows start .. start+limit-1 (limit <= 0: all) of the records matching every filter, in the list's order.
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> all = readAll();
        int from = Math.max(0, Math.min(start, all.size()));
        int to = limit <= 0 ? all.size() : Math.min(all.size(), from + limit);
        DynamicObjectCollection page = new DynamicObjectCollection();
        page.addAll(all.subList(from, to));
        return page;
    }

    private List<DynamicObject> readAll() {
        if (entityId == null) {
            return new ArrayList<>();
        }
        QFilter[] filters = qFilters.stream().filter(Objects::nonNull).toArray(QFilter[]::new);
        // a list form id (e.g. a picker's) reads the entity its metadata names
        String entityId = kd.bos.host.Meta.of(this.entityId).getEntity();
        if (selectFields != null && !selectFields.isEmpty()) {
            return new ArrayList<>(QueryServiceHelper.query(entityId, selectFields, filters, orderByExpr));
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityId, "", filters, orderByExpr);
        return rows == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(rows));
    }
}
