// Stand-in for the platform's list view: a form view listing billFormId's records with its list plug-ins, selection, links, tree and lookup.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.field.ComboItem;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Meta;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    public static final String LIST_KEY = "billlistap";
    private static final String TREE_KEY = "treeview";
    private static final String FILTER_KEY = "filtercontainerap";

    private BillList billList;
    private TreeListView treeListView;
    // the filter panel's values: common filter defaults and the user's searches
    private final List<QFilter> panelFilters = new ArrayList<>();
    // the filter panel's common columns as the plug-ins set them up
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();

    public ListView(ListShowParameter p, FormView parent) {
        super(p, parent);
    }

    private ListShowParameter listParameter() {
        return (ListShowParameter) getFormShowParameter();
    }

    // The list form's own plug-ins, then the list plug-ins of the listed entity.
    @Override
    protected List<String> pluginClassNames() {
        List<String> names = new ArrayList<>(super.pluginClassNames());
        if (getBillFormId() != null) {
            for (String name : Meta.of(getBillFormId()).getListPlugins()) {
                if (!names.contains(name)) {
                    names.add(name);
                }
            }
        }
        return names;
    }

    // The list form's metadata, with the listed entity's operations.
    @Override
    protected Meta resolveMeta() {
        return getBillFormId() == null ? super.resolveMeta() : super.resolveMeta().withOperationsOf(Meta.of(getBillFormId()));
    }

    // Operations of the list work on the listed entity.
    @Override
    protected String resolveEntityName() {
        return getBillFormId() == null ? super.resolveEntityName() : Meta.of(getBillFormId()).getEntity();
    }

    public String getBillFormId() {
        return listParameter().getBillFormId();
    }

    // The main list: the list form's "billlistap" control (else the listed entity's, when it lists that entity), listing billFormId.
    public BillList getBillList() {
        if (billList == null) {
            Control declared = formMeta().getControlType(LIST_KEY) == null ? null : super.getControl(LIST_KEY);
            Map<String, Object> entityDecl = entityDecl(LIST_KEY);
            if (declared instanceof BillList) {
                billList = (BillList) declared;
            } else if (entityDecl != null && entityDecl.get("entity") == null) {
                billList = (BillList) Control.create(LIST_KEY, entityDecl, this);
            } else {
                Map<String, Object> decl = new LinkedHashMap<>();
                decl.put("type", "BillList");
                billList = (BillList) Control.create(LIST_KEY, decl, this);
            }
            billList.setEntityId(getBillFormId());
            billList.setOrderBy(listParameter().getListFilterParameter().getOrderBy());
            billList.setListEventHandler(new Handler());
        }
        return billList;
    }

    private Meta formMeta() {
        return Meta.of(getFormShowParameter().getFormId());
    }

    // The listed entity's declaration of a control, else null.
    private Map<String, Object> entityDecl(String key) {
        return getBillFormId() == null ? null : Meta.of(getBillFormId()).getControls().get(key);
    }

    // "billlistap" is the main list; other keys: declared by the list form, else by the listed entity's metadata.
    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return LIST_KEY.equals(key) ? (T) getBillList() : super.getControl(key);
    }

    @Override
    protected Map<String, Object> undeclaredControlDecl(String key) {
        Map<String, Object> decl = entityDecl(key);
        return decl != null ? decl : super.undeclaredControlDecl(key);
    }

    // The plug-ins of a kind (list plug-ins, tree list plug-ins), in registration order.
    private <T> List<T> pluginsOf(Class<T> kind) {
        List<T> out = new ArrayList<>();
        for (AbstractFormPlugin p : getPlugins()) {
            if (kind.isInstance(p)) {
                out.add(kind.cast(p));
            }
        }
        return out;
    }

    // List order: initialize, registerListener, preOpenForm, [initializeTree, initTreeToolbar], filterContainerInit,
    // beforeBindData, then the list's read (setFilter .. packageData) and afterBindData.
    @Override
    protected void fireOpenEvents() {
        if (!fireOpening()) {
            return;
        }
        BillList list = getBillList();
        List<StandardTreeListPlugin> treePlugins = pluginsOf(StandardTreeListPlugin.class);
        if (!treePlugins.isEmpty()) {
            openTree(treePlugins);
        }
        initFilterContainer();
        firePlugins(p -> p.beforeBindData(new EventObject(this)));
        list.bindData();
        List<Object> preselected = new ArrayList<>();
        for (Object pk : listParameter().getSelectedRows()) {
            if (list.getRows().stream().anyMatch(r -> String.valueOf(r.getPkValue()).equals(String.valueOf(pk)))) {
                preselected.add(pk);
            }
        }
        if (!preselected.isEmpty()) {
            list.selectRows(preselected.toArray());
        }
    }

    private void openTree(List<StandardTreeListPlugin> treePlugins) {
        EventObject e = new EventObject(this);
        for (StandardTreeListPlugin p : treePlugins) {
            p.initializeTree(e);
        }
        Control c = getControl(TREE_KEY);
        if (c instanceof TreeView) {
            TreeView tree = (TreeView) c;
            ITreeModel model = getTreeListView().getTreeModel();
            if (tree.getNodes().isEmpty() && model.getRoot() != null) {
                tree.addNode(model.getRoot());
            }
            if (model.getCurrentNodeId() != null && model.getRoot() != null) {
                tree.focusNode(model.getRoot().getTreeNode(String.valueOf(model.getCurrentNodeId())));
            }
            for (StandardTreeListPlugin p : treePlugins) {
                tree.addTreeNodeClickListener(p);
                tree.addRefreshNodeListener(p);
                tree.addSearchEnterListener(p);
            }
            // last: a click nobody cancelled re-reads the list
            tree.addTreeNodeClickListener(new TreeNodeClickListener() {
                @Override
                public void treeNodeClick(TreeNodeEvent evt) {
                    if (!evt.isCancel()) {
                        refresh();
                    }
                }
            });
        }
        for (StandardTreeListPlugin p : treePlugins) {
            p.initTreeToolbar(e);
        }
    }

    // Filter panel columns from the "filtercontainerap" declaration (the list form's, else the listed entity's):
    // "common" and "scheme" field lists, "combos" {field: [values]} the options of a combo field's columns.
    private void initFilterContainer() {
        Map<String, Object> decl = formMeta().getControls().get(FILTER_KEY);
        if (decl == null) {
            decl = entityDecl(FILTER_KEY);
        }
        List<FilterColumn> common = new ArrayList<>();
        List<FilterColumn> scheme = new ArrayList<>();
        if (decl != null) {
            Object combos = decl.get("combos");
            for (String f : Meta.strings(decl.get("common"))) {
                CommonFilterColumn c = f.endsWith(".name") ? new CommonBaseDataFilterColumn(f) : new CommonFilterColumn(f);
                c.setComboItems(comboItems(combos, f));
                common.add(c);
            }
            for (String f : Meta.strings(decl.get("scheme"))) {
                SchemeFilterColumn c = new SchemeFilterColumn(f);
                c.setComboItems(comboItems(combos, f));
                scheme.add(c);
            }
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(this, common, scheme);
        for (AbstractListPlugin p : pluginsOf(AbstractListPlugin.class)) {
            p.filterContainerInit(args);
        }
        commonFilterColumns.clear();
        commonFilterColumns.addAll(common);
        // default values of the common filters limit the list (base data by id)
        for (FilterColumn c : common) {
            Object[] values = c.getDefaultValues();
            if (values != null && values.length > 0) {
                panelFilters.add(new QFilter(filterField(c), "in", java.util.Arrays.asList(values)));
            }
        }
    }

    private static List<ComboItem> comboItems(Object combos, String field) {
        List<ComboItem> items = new ArrayList<>();
        if (combos instanceof Map) {
            for (String v : Meta.strings(((Map<?, ?>) combos).get(field))) {
                items.add(new ComboItem(new LocaleString(v), v));
            }
        }
        return items;
    }

    private static String filterField(FilterColumn c) {
        String f = c.getFieldName();
        return c instanceof CommonBaseDataFilterColumn && f.endsWith(".name") ? f.substring(0, f.length() - 5) + ".id" : f;
    }

    // ---- IListView ----
    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    @Override
    public Object getFocusRowPkId() {
        return getBillList().getFocusRowPkId();
    }

    public void clearSelection() {
        getBillList().clearSelection();
    }

    public void refresh() {
        getBillList().bindData();
    }

    @Override
    public ITreeListView getTreeListView() {
        if (treeListView == null && !pluginsOf(StandardTreeListPlugin.class).isEmpty()) {
            treeListView = new TreeListView();
        }
        return treeListView;
    }

    @Override
    protected List<Object> getSelectedPksForOperation() {
        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow r : getSelectedRows()) {
            pks.add(r.getPrimaryKeyValue());
        }
        return pks;
    }

    // An operation with no server side here (donothing and the like) succeeds for the selected rows.
    @Override
    protected OperationResult runOperation(String type, AbstractOperate op) {
        OperationResult result = super.runOperation(type, op);
        if ("donothing".equals(type) && result.isSuccess() && result.getSuccessPkIds().isEmpty()) {
            result.getSuccessPkIds().addAll(getSelectedPksForOperation());
        }
        // "new" opens the listed bill to add one
        if ("new".equals(type) && result.isSuccess() && getBillFormId() != null) {
            showBill(null, OperationStatus.ADDNEW);
        }
        // "view" opens the focused row's bill in view status
        if ("view".equals(type) && result.isSuccess() && getFocusRowPkId() != null) {
            showBill(getFocusRowPkId(), OperationStatus.VIEW);
        }
        return result;
    }

    @Override
    protected void afterOperationRefresh(String opType) {
        if ("delete".equals(opType)) {
            getBillList().clearSelection();
        }
        if ("delete".equals(opType) || "refresh".equals(opType)) {
            refresh();
        }
    }

    // Redrawing the list re-reads it (with the current parameters and filters).
    @Override
    public void updateView(String key) {
        super.updateView(key);
        if (LIST_KEY.equals(key)) {
            refresh();
        }
    }

    // ---- the user's part ----
    // The user ticks these rows (primary keys); a single-select list takes one.
    public void selectRows(Object... pks) {
        if (!listParameter().isMultiSelect() && pks.length > 1) {
            throw new IllegalArgumentException("single-select list: pick one row");
        }
        runAction(() -> getBillList().selectRows(pks));
    }

    // The rows of the current page, as read (after the provider).
    public List<DynamicObject> getRows() {
        return new ArrayList<>(getBillList().getRows());
    }

    // The user clicks the link of a row's cell: billListHyperLinkClick, then (not cancelled) the row's bill opens.
    public void clickHyperLink(String fieldName, int row) {
        runAction(() -> getBillList().clickHyperLink(fieldName, row));
    }

    // The user clicks a row's cell (a column or an operation column key): listRowClick.
    public void clickRow(int row, String fieldName) {
        runAction(() -> getBillList().clickRow(row, fieldName));
    }

    // The filter panel's common columns (with the combo items the user sees).
    public List<FilterColumn> getCommonFilterColumns() {
        return new ArrayList<>(commonFilterColumns);
    }

    // The user opens the F7 of a base data field of the filter panel ("createorg.name"): filterContainerBeforeF7Select,
    // then (not cancelled) the picker of the field's entity opens with the plug-ins' filters; returns it (null if none).
    public ListView clickFilterF7(String fieldName) {
        kd.bos.form.field.events.BeforeFilterF7SelectEvent evt = new kd.bos.form.field.events.BeforeFilterF7SelectEvent(this, fieldName);
        runAction(() -> pluginsOf(AbstractListPlugin.class).forEach(p -> p.filterContainerBeforeF7Select(evt)));
        Meta.FieldMeta field = Meta.of(getBillFormId()).getField(fieldName.split("\\.")[0]);
        if (evt.isCancel() || field == null || field.ref == null) {
            return null;
        }
        ListShowParameter picker = kd.bos.form.ShowFormHelper.createShowListForm(field.ref, true);
        picker.getListFilterParameter().getQFilters().addAll(evt.getCustomQFilters());
        showForm(picker);
        return (ListView) getChildren().get(getChildren().size() - 1);
    }

    // A lookup list's OK returns the selected rows to the parent and closes; cancel just closes.
    @Override
    public void click(String key) {
        if (listParameter().isLookUp() && ("btnok".equals(key) || "btncancel".equals(key))) {
            if ("btnok".equals(key)) {
                returnDataToParent(getSelectedRows());
            }
            close();
            return;
        }
        super.click(key);
    }

    // Opens the bill of a list row, or a new one (after beforeShowBill); a base-data entity's with a BaseShowParameter.
    private void showBill(Object pk, OperationStatus status) {
        BillShowParameter p = Meta.of(getBillFormId()).isBaseData() ? new BaseShowParameter() : new BillShowParameter();
        p.setFormId(getBillFormId());
        p.setPkId(pk);
        p.setStatus(status);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        for (AbstractListPlugin plugin : pluginsOf(AbstractListPlugin.class)) {
            plugin.beforeShowBill(e);
        }
        if (!e.isCancel()) {
            showForm(p);
        }
    }

    // The list form's side of the main list's events.
    private class Handler implements BillList.ListEventHandler {
        @Override
        public List<QFilter> fixedFilters() {
            List<QFilter> out = new ArrayList<>(listParameter().getListFilterParameter().getQFilters());
            out.addAll(panelFilters);
            return out;
        }

        @Override
        public void setFilter(SetFilterEvent e) {
            pluginsOf(AbstractListPlugin.class).forEach(p -> p.setFilter(e));
        }

        @Override
        public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
            pluginsOf(AbstractListPlugin.class).forEach(p -> p.beforeCreateListColumns(e));
        }

        @Override
        public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) {
            pluginsOf(AbstractListPlugin.class).forEach(p -> p.beforeCreateListDataProvider(e));
        }

        @Override
        public void beforePackageData(BeforePackageDataEvent e) {
            pluginsOf(AbstractListPlugin.class).forEach(p -> p.beforePackageData(e));
        }

        @Override
        public void packageData(PackageDataEvent e) {
            pluginsOf(AbstractListPlugin.class).forEach(p -> p.packageData(e));
        }

        @Override
        public void afterBindData(EventObject e) {
            firePlugins(p -> p.afterBindData(e));
        }

        @Override
        public void billListHyperLinkClick(HyperLinkClickArgs e) {
            pluginsOf(AbstractListPlugin.class).forEach(p -> p.billListHyperLinkClick(e));
            if (!e.isCancel()) {
                showBill(((kd.bos.form.events.BillListHyperLinkClickEvent) e.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue(), OperationStatus.EDIT);
            }
        }

        @Override
        public void listRowClick(ListRowClickEvent e) {
            pluginsOf(AbstractListPlugin.class).forEach(p -> p.listRowClick(e));
        }
    }

    // The tree part of a tree list.
    private class TreeListView implements ITreeListView {
        private final TreeListModel model = new TreeListModel();

        @Override
        public ITreeModel getTreeModel() {
            return model;
        }

        @Override
        public void refreshTreeView() {
            Control c = getControl(TREE_KEY);
            if (c instanceof TreeView) {
                Object node = model.getCurrentNodeId() != null ? model.getCurrentNodeId()
                        : model.getRoot() == null ? null : model.getRoot().getId();
                ((TreeView) c).refreshNode(node);
            }
        }
    }
}
