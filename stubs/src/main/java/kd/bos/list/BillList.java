// Stand-in for the platform's bill list control: reads, formats and selects the rows of an entity (a list form's list or a list inside a form).
package kd.bos.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.events.BeforePackageDataListener;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.PackageDataListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.host.Meta;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BeforeBindDataListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

/**
 * Unlike the platform's list, whose rows are queried page by page and sent to the browser client,
 * this control reads its rows, columns and packaged cell values in one synchronous bindData call
 * and keeps them in memory; most readers, the selection calls and the clicks start that read on
 * first use, and refresh and refreshData simply run it again.
 */
public class BillList extends Control {

    // The list form's side of the list events (its plug-ins); a list inside a form has none (the defaults: no filters, nothing done).
    public interface ListEventHandler {
        default List<QFilter> fixedFilters() { return new ArrayList<>(); }
        default void setFilter(SetFilterEvent e) { }
        default void beforeCreateListColumns(BeforeCreateListColumnsArgs e) { }
        default void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) { }
        default void beforePackageData(BeforePackageDataEvent e) { }
        default void packageData(PackageDataEvent e) { }
        default void afterBindData(EventObject e) { }
        default void billListHyperLinkClick(HyperLinkClickArgs e) { }
        default void listRowClick(ListRowClickEvent e) { }
    }

    // What the list shows in its focused cell.
    public static class ListEntryState {
        private int focusRow = -1;
        private String focusField;

        public String getFocusField() { return focusField; }
    }

    private String entityId;
    private ListEventHandler handler = new ListEventHandler() { };
    private final FilterParameter filterParameter = new FilterParameter();
    private QFilter filter;
    private FilterParameter queryFilterParameter = new FilterParameter();
    private FilterParameter clientQueryFilterParameter = new FilterParameter();
    private String orderBy;
    /**
     * This is fixed here and read once from offset 0, so the list holds at most this many rows and
     * has no further pages, whereas the platform's list reads its query one page at a time.
     */
    private int pageSize = 10000;
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<BeforeBindDataListener> beforeBindDataListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
    private final List<BeforePackageDataListener> beforePackageDataListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();

    private boolean loaded;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private List<IListColumn> columns = new ArrayList<>();
    private final List<Map<String, Object>> cells = new ArrayList<>();
    private List<QFilter> lastFilters = new ArrayList<>();
    private String lastOrderBy;
    private final List<Object> selectedPks = new ArrayList<>();
    private final ListEntryState entryState = new ListEntryState();

    // The listed entity: set by the list form, else the "entity" of the control's declaration.
    public String getEntityId() {
        if (entityId == null && getDecl().get("entity") != null) {
            return String.valueOf(getDecl().get("entity"));
        }
        return entityId;
    }

    public void setEntityId(String entityId) { this.entityId = entityId; }
    public void setListEventHandler(ListEventHandler handler) { this.handler = handler; }

    // ---- filters and order ----
    public FilterParameter getFilterParameter() { return filterParameter; }

    public void setFilter(QFilter filter) { this.filter = filter; }

    public void setQueryFilterParameter(FilterParameter p) { this.queryFilterParameter = p == null ? new FilterParameter() : p; }

    public void setClientQueryFilterParameter(FilterParameter p) { this.clientQueryFilterParameter = p == null ? new FilterParameter() : p; }

    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }

    // The filters and order the last read used (after setFilter).
    public List<QFilter> getLastFilters() { return lastFilters; }

    // ---- listeners ----
    public void addSetFilterListener(SetFilterListener l) { addOnce(setFilterListeners, l); }
    public void addBeforeBindDataListener(BeforeBindDataListener l) { addOnce(beforeBindDataListeners, l); }
    public void addHyperClickListener(HyperLinkClickListener l) { addOnce(hyperLinkClickListeners, l); }
    public void addBeforePackageDataListener(BeforePackageDataListener l) { addOnce(beforePackageDataListeners, l); }
    public void addPackageDataListener(PackageDataListener l) { addOnce(packageDataListeners, l); }

    // ---- reading ----
    public void refresh() {
        bindData();
    }

    public void refreshData() {
        bindData();
    }

    // Reads the page: beforeBindData, setFilter, beforeCreateListColumns, beforeCreateListDataProvider,
    // getData, beforePackageData, packageData (each cell), afterBindData.
    public void bindData() {
        loaded = true;
        fire(beforeBindDataListeners, l -> l.beforeBindData(new EventObject(this)));
        List<QFilter> filters = new ArrayList<>(handler.fixedFilters());
        filters.addAll(filterParameter.getQFilters());
        filters.add(filter);
        filters.addAll(queryFilterParameter.getQFilters());
        filters.addAll(clientQueryFilterParameter.getQFilters());
        filters.removeIf(Objects::isNull);
        SetFilterEvent setFilterEvent = new SetFilterEvent(this, filters, orderBy);
        handler.setFilter(setFilterEvent);
        fire(setFilterListeners, l -> l.setFilter(setFilterEvent));
        lastFilters = setFilterEvent.getAllFilters();
        lastFilters.removeIf(Objects::isNull);
        lastOrderBy = setFilterEvent.getOrderBy();

        List<IListColumn> cols = new ArrayList<>();
        List<ListColumnGroup> groups = new ArrayList<>();
        buildColumns(cols, groups);
        handler.beforeCreateListColumns(new BeforeCreateListColumnsArgs(this, cols, groups));
        // a column of a removed group is not shown
        cols.removeIf(c -> c.getParent() != null && groups.stream().noneMatch(g -> g == c.getParent()));
        columns = cols;

        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        handler.beforeCreateListDataProvider(providerArgs);
        ListDataProvider provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider() : new ListDataProvider();
        provider.setEntityId(getEntityId());
        provider.setQFilters(new ArrayList<>(lastFilters));
        provider.setOrderByExpr(lastOrderBy);
        Object select = getDecl().get("select");
        provider.setSelectFields(select == null ? null : String.valueOf(select));
        DynamicObjectCollection page = provider.getData(0, pageSize);
        rows = page == null ? new DynamicObjectCollection() : page;

        BeforePackageDataEvent beforePackage = new BeforePackageDataEvent(this, rows);
        handler.beforePackageData(beforePackage);
        fire(beforePackageDataListeners, l -> l.beforePackageData(beforePackage));
        packageRows();
        if (entryState.focusRow >= rows.size()) {
            entryState.focusRow = -1;
        }
        handler.afterBindData(new EventObject(this));
    }

    private void packageRows() {
        cells.clear();
        List<AbstractColumnDesc> descs = new ArrayList<>();
        for (IListColumn c : columns) {
            if (c.getVisible() != 0) {
                descs.add(new ColumnDesc(c.getKey(), c.getListFieldKey()));
            }
        }
        Map<String, Object> opCols = declMap("operationColumns");
        for (Map.Entry<String, Object> e : opCols.entrySet()) {
            descs.add(new ListOperationColumnDesc(e.getKey(), Meta.strings(e.getValue())));
        }
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            Map<String, Object> shown = new LinkedHashMap<>();
            for (AbstractColumnDesc desc : descs) {
                PackageDataEvent e = new PackageDataEvent(desc, row, desc.getValue(row));
                handler.packageData(e);
                fire(packageDataListeners, l -> l.packageData(e));
                shown.put(desc.getKey(), e.getFormatValue());
            }
            cells.add(shown);
        }
    }

    // Declaration attributes: "entity", "select" (flat query rows instead of whole records), "entryPk", "columns" (field keys; else the
    // entity's declared fields), "groups" ({groupKey: [column keys]}), "operationColumns" ({key: [operation keys]}).
    private void buildColumns(List<IListColumn> cols, List<ListColumnGroup> groups) {
        List<String> keys = Meta.strings(getDecl().get("columns"));
        if (keys.isEmpty() && getEntityId() != null) {
            Meta meta = Meta.of(getEntityId());
            meta.getFields().forEach((name, f) -> {
                String type = f == null ? null : f.type;
                if ("basedata".equals(type)) {
                    keys.add(name + ".name");
                } else if (!"entry".equals(type) && !"mulbasedata".equals(type)) {
                    keys.add(name);
                }
            });
        }
        if (keys.isEmpty()) {
            keys.add("number");
            keys.add("name");
        }
        Map<String, ListColumn> byKey = new HashMap<>();
        for (String k : keys) {
            ListColumn c = new ListColumn(k);
            cols.add(c);
            byKey.put(k, c);
        }
        for (Map.Entry<String, Object> e : declMap("groups").entrySet()) {
            ListColumnGroup g = new ListColumnGroup(e.getKey());
            for (String k : Meta.strings(e.getValue())) {
                ListColumn c = byKey.get(k);
                if (c != null) {
                    c.setParent(g);
                    g.getItems().add(c);
                }
            }
            groups.add(g);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> declMap(String name) {
        Object v = getDecl().get(name);
        return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>();
    }

    private void ensureLoaded() {
        if (!loaded) {
            bindData();
        }
    }

    // ---- what the list shows ----
    public DynamicObjectCollection getRows() {
        ensureLoaded();
        return rows;
    }

    public List<IListColumn> getListColumns() {
        ensureLoaded();
        return columns;
    }

    // The value shown in a cell after packageData (column key as given by the columns, or an operation column).
    public Object getCellValue(int row, String columnKey) {
        ensureLoaded();
        return row < 0 || row >= cells.size() ? null : cells.get(row).get(columnKey);
    }

    public ListEntryState getEntryState() { return entryState; }

    private ListSelectedRow toSelectedRow(int index) {
        DynamicObject row = rows.get(index);
        ListSelectedRow r = new ListSelectedRow(row.getPkValue());
        Object number = row.get("number");
        Object name = row.get("name");
        r.setNumber(number == null ? null : String.valueOf(number));
        r.setName(name == null ? null : String.valueOf(name));
        // an entry-expanded list ("entryPk": the select name of the entry row's id) knows the row's entry pk
        Object entryPk = getDecl().get("entryPk");
        if (entryPk != null) {
            r.setEntryPrimaryKeyValue(row.get(String.valueOf(entryPk)));
        }
        return r;
    }

    private int indexOf(Object pk) {
        for (int i = 0; i < rows.size(); i++) {
            if (samePk(rows.get(i).getPkValue(), pk)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean samePk(Object a, Object b) {
        return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    // ---- selection ----
    // The user ticks these rows (by primary key), replacing the selection; the last one gets the focus.
    public void selectRows(Object... pks) {
        ensureLoaded();
        selectedPks.clear();
        for (Object pk : pks) {
            int i = indexOf(pk);
            if (i < 0) {
                throw new IllegalArgumentException("no row with primary key " + pk + " in list " + getKey());
            }
            selectedPks.add(rows.get(i).getPkValue());
            entryState.focusRow = i;
        }
    }

    public void selectAllRows() {
        ensureLoaded();
        selectedPks.clear();
        rows.forEach(r -> selectedPks.add(r.getPkValue()));
    }

    public void clearSelection() {
        selectedPks.clear();
    }

    public ListSelectedRowCollection getSelectedRows() {
        ensureLoaded();
        ListSelectedRowCollection out = new ListSelectedRowCollection();
        for (Object pk : selectedPks) {
            int i = indexOf(pk);
            out.add(i >= 0 ? toSelectedRow(i) : new ListSelectedRow(pk));
        }
        return out;
    }

    // Every row of the current page.
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ensureLoaded();
        ListSelectedRowCollection out = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            out.add(toSelectedRow(i));
        }
        return out;
    }

    // The focused row, else the first selected one; null when none.
    public ListSelectedRow getCurrentSelectedRowInfo() {
        ensureLoaded();
        if (entryState.focusRow >= 0 && entryState.focusRow < rows.size()) {
            return toSelectedRow(entryState.focusRow);
        }
        ListSelectedRowCollection sel = getSelectedRows();
        return sel.isEmpty() ? null : sel.get(0);
    }

    public Object getFocusRowPkId() {
        ListSelectedRow r = getCurrentSelectedRowInfo();
        return r == null ? null : r.getPrimaryKeyValue();
    }

    // ---- the user's clicks ----
    // The user clicks a cell (column key) of a row: it takes the focus, then listRowClick.
    public void clickRow(int row, String fieldName) {
        focusCell(row, fieldName);
        handler.listRowClick(new ListRowClickEvent(this, toSelectedRow(row)));
    }

    // The user clicks the link of a cell: hyperLinkClick to the listeners, billListHyperLinkClick to the list form.
    // Returns the args (cancelled when a plug-in stopped the default open).
    public HyperLinkClickArgs clickHyperLink(String fieldName, int row) {
        focusCell(row, fieldName);
        BillListHyperLinkClickEvent evt = new BillListHyperLinkClickEvent(this, fieldName, toSelectedRow(row));
        fire(hyperLinkClickListeners, l -> l.hyperLinkClick(evt));
        HyperLinkClickArgs args = new HyperLinkClickArgs(evt);
        handler.billListHyperLinkClick(args);
        return args;
    }

    // A clicked cell of a shown row takes the focus.
    private void focusCell(int row, String fieldName) {
        ensureLoaded();
        if (row < 0 || row >= rows.size()) {
            throw new IndexOutOfBoundsException("list " + getKey() + " has " + rows.size() + " rows, no row " + row);
        }
        entryState.focusRow = row;
        entryState.focusField = fieldName;
    }
}
