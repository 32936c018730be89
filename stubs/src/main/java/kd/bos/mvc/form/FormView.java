// Stand-in for the platform's form view: opens a form from its metadata, runs its plug-ins' events and records what the user would see.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {

    // every open view by page id (getView(pageId))
    private static final Map<String, FormView> PAGES = new ConcurrentHashMap<>();
    // depth of the user actions / events running; client callbacks run when the outermost ends
    private static int actionDepth;
    // work started during a user action that runs once the action has ended (background jobs)
    private static final List<Runnable> AFTER_ACTION = new ArrayList<>();

    private final FormShowParameter param;
    private final FormView parent;
    private final String pageId;
    private final Meta meta;
    private final FormDataModel model;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> pendingClientCallBacks = new ArrayList<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private final List<String> clientActions = new ArrayList<>();
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private ConfirmCallBackListener lastConfirm;
    private Object returnData;
    private boolean closed;
    // the custom params as opened or as last cached (serialized): each user action starts from them
    private String cachedCustomParams;

    public FormView(FormShowParameter param, FormView parent) {
        this.param = param;
        this.parent = parent;
        this.pageId = param.getPageId() != null ? param.getPageId() : UUID.randomUUID().toString().replace("-", "");
        param.setPageId(pageId);
        if (parent != null) {
            param.setParentPageId(parent.getPageId());
            if (param.getParentFormId() == null) {
                param.setParentFormId(parent.getFormShowParameter().getFormId());
            }
        }
        this.meta = resolveMeta();
        this.model = new FormDataModel(resolveEntityName());
        for (Map.Entry<String, Map<String, Object>> e : meta.getControls().entrySet()) {
            controls.put(e.getKey(), Control.create(e.getKey(), e.getValue(), this));
        }
        FormConfig config = param.getFormConfig();
        config.getPlugins().clear();
        for (String className : pluginClassNames()) {
            config.getPlugins().add(new FormConfig.Plugin(className));
            AbstractFormPlugin plugin = newPlugin(className);
            plugin.setView(this);
            plugins.add(plugin);
            model.addDataModelChangeListener(plugin);
        }
        cacheFormShowParameter();
        PAGES.put(pageId, this);
    }

    private static AbstractFormPlugin newPlugin(String className) {
        try {
            return (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }

    /** The metadata of the form (ListView: of the listed entity). */
    protected Meta resolveMeta() {
        return Meta.of(param.getFormId());
    }

    protected List<String> pluginClassNames() {
        return meta.getPlugins();
    }

    protected String resolveEntityName() {
        return meta.getEntity();
    }

    /** Opens a form with no parent: the view (a ListView for a list parameter) after its open events. */
    public static FormView open(FormShowParameter param) {
        return open(param, null);
    }

    public static FormView open(FormShowParameter param, FormView parent) {
        if (parent != null) {
            // custom params reach a child as JSON: arrays and sets arrive as JSON arrays
            param.getCustomParams().replaceAll((k, v) -> v instanceof Object[] ? new JSONArray(new ArrayList<>(Arrays.asList((Object[]) v)))
                    : v instanceof Collection && !(v instanceof List) ? new JSONArray(new ArrayList<>((Collection<?>) v)) : v);
        }
        FormView view = param instanceof ListShowParameter
                ? new ListView((ListShowParameter) param, parent) : new FormView(param, parent);
        if (parent != null) {
            parent.children.add(view);
        }
        runAction(view::fireOpenEvents);
        return view;
    }

    /** An open view by page id, or null. */
    public static FormView getOpenView(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    // ---- events

    /** Form order: initialize, registerListener, preOpenForm, afterCreateNewData | afterLoadData, beforeBindData, afterBindData. */
    protected void fireOpenEvents() {
        if (fireOpening()) {
            loadData();
        }
    }

    /** The record (the parameter's pk loaded from the store, else a new one), then afterLoadData | afterCreateNewData, beforeBindData, afterBindData. */
    private void loadData() {
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        DynamicObject loaded = Store.isEmptyId(pk) ? null : BusinessDataServiceHelper.loadSingle(pk, resolveEntityName());
        if (loaded != null) {
            model.setDataEntity(loaded);
            if (param.getStatus() == OperationStatus.ADDNEW) {
                param.setStatus(OperationStatus.EDIT);
            }
            firePlugins(p -> p.afterLoadData(new EventObject(this)));
        } else {
            if (!Store.isEmptyId(pk)) {
                showErrorNotification("the record " + pk + " of " + resolveEntityName() + " does not exist");
            }
            model.createNewData();
            firePlugins(p -> p.afterCreateNewData(new EventObject(this)));
        }
        model.setDataChanged(false);
        firePlugins(p -> p.beforeBindData(new EventObject(this)));
        firePlugins(p -> p.afterBindData(new EventObject(this)));
    }

    private void fireRegisterListener() {
        firePlugins(p -> p.registerListener(new EventObject(this)));
    }

    /** initialize, registerListener and preOpenForm on the plug-ins; false when one cancelled the opening (the view is then closed). */
    protected boolean fireOpening() {
        firePlugins(AbstractFormPlugin::initialize);
        fireRegisterListener();
        PreOpenFormEventArgs args = new PreOpenFormEventArgs(param);
        firePlugins(p -> p.preOpenForm(args));
        if (args.isCancel()) {
            if (args.getCancelMessage() != null) {
                showErrorNotification(args.getCancelMessage());
            }
            closed = true;
            PAGES.remove(pageId);
            return false;
        }
        // a plug-in removed from the form config in preOpenForm takes no further part
        Set<String> kept = new HashSet<>();
        for (FormConfig.Plugin p : param.getFormConfig().getPlugins()) {
            kept.add(p.getClassName());
        }
        plugins.removeIf(p -> !kept.contains(p.getClass().getName()));
        return true;
    }

    /** Calls the action on each plug-in, in registration order. */
    protected void firePlugins(Consumer<AbstractFormPlugin> action) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            action.accept(plugin);
        }
    }

    /** Runs a user action; when the outermost one ends, the queued client callbacks of the open views run. */
    protected static void runAction(Runnable action) {
        if (actionDepth == 0) {
            // the platform rebuilds each view per request, from its show parameter as opened or last cached
            PAGES.values().forEach(v -> {
                v.param.getCustomParams().clear();
                v.param.getCustomParams().putAll(SerializationUtils.deSerializeFromBase64(v.cachedCustomParams));
            });
        }
        actionDepth++;
        try {
            action.run();
        } finally {
            actionDepth--;
        }
        if (actionDepth == 0) {
            flushClientCallBacks();
            while (actionDepth == 0 && !AFTER_ACTION.isEmpty()) {
                runAction(AFTER_ACTION.remove(0));
            }
        }
    }

    /** Runs the work once the current user action has ended (at once when none is running). */
    public static void runAfterAction(Runnable work) {
        if (actionDepth == 0) {
            runAction(work);
        } else {
            AFTER_ACTION.add(work);
        }
    }

    private static void flushClientCallBacks() {
        boolean ran = true;
        while (ran) {
            ran = false;
            for (FormView view : new ArrayList<>(PAGES.values())) {
                while (!view.pendingClientCallBacks.isEmpty()) {
                    String name = view.pendingClientCallBacks.remove(0);
                    view.clientCallBacks.add(name);
                    ran = true;
                    runAction(() -> view.firePlugins(p -> p.clientCallBack(new ClientCallBackEvent(view, name))));
                }
            }
        }
    }

    // ---- the user's part

    /** Runs a user action; a business exception thrown by a plug-in is shown to the user as an error. */
    protected void act(Runnable action) {
        runAction(() -> {
            try {
                action.run();
            } catch (KDBizException e) {
                showErrorNotification(e.getMessage());
            }
        });
    }

    /** The user clicks a control, or a toolbar item; a declared operation of that key (or bound to the button) then runs. */
    public void click(String key) {
        act(() -> {
            Map<String, Object> decl = meta.getControls().get(key);
            boolean proceed = true;
            if (decl != null && !"Toolbar".equals(meta.getControlType(key))) {
                getControl(key).fireClick();
            } else {
                Toolbar toolbar = toolbarOf(key);
                if (toolbar != null) {
                    proceed = toolbar.fireItemClick(key);
                } else {
                    getControl(key).fireClick();
                }
            }
            // a button bound to an operation ("operationKey" in its declaration) runs that operation
            String opKey = decl != null && decl.get("operationKey") != null ? String.valueOf(decl.get("operationKey")) : key;
            if (proceed && meta.hasOperation(opKey)) {
                invokeOperation(opKey);
            }
        });
    }

    /** The toolbar holding an item: a declared Toolbar listing it in "items", else the first declared Toolbar. */
    private Toolbar toolbarOf(String itemKey) {
        Toolbar first = null;
        for (Map.Entry<String, Map<String, Object>> e : meta.getControls().entrySet()) {
            if (!"Toolbar".equals(meta.getControlType(e.getKey()))) {
                continue;
            }
            Object items = e.getValue().get("items");
            Control control = getControl(e.getKey());
            if (items instanceof List && ((List<?>) items).contains(itemKey) && control instanceof Toolbar) {
                return (Toolbar) control;
            }
            if (first == null && control instanceof Toolbar && !(items instanceof List)) {
                first = (Toolbar) control;
            }
        }
        return first;
    }

    /** The user answers the last confirm shown on this view. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = lastConfirm;
        if (listener == null) {
            throw new IllegalStateException("no confirm is shown on " + param.getFormId());
        }
        lastConfirm = null;
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        act(() -> {
            if (listener.getPlugin() instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(evt);
            } else {
                firePlugins(p -> p.confirmCallBack(evt));
            }
        });
    }

    /** A custom control sends an event. */
    public void sendCustomEvent(String key, String eventName, String eventArgs) {
        act(() -> {
            CustomEventArgs args = new CustomEventArgs(getControl(key), eventName, eventArgs);
            firePlugins(p -> p.customEvent(args));
        });
    }

    /** The user edits a field (propertyChanged fires). */
    public void setItemValue(String field, Object value) {
        act(() -> model.setValue(field, value));
    }

    public void setItemValue(String field, Object value, int row) {
        act(() -> model.setValue(field, value, row));
    }

    // ---- what a test reads

    public List<AbstractFormPlugin> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }

    public FormView getParent() {
        return parent;
    }

    public List<FormView> getChildren() {
        return Collections.unmodifiableList(children);
    }

    /** Notifications, messages, confirms and operation results, in order ("tip: ..", "error: ..", ...). */
    public List<String> getMessages() {
        return Collections.unmodifiableList(messages);
    }

    /** Client callbacks that ran, in order. */
    public List<String> getClientCallBacks() {
        return Collections.unmodifiableList(clientCallBacks);
    }

    /** Actions sent to the client through IClientViewProxy ("name: param"). */
    public List<String> getClientActions() {
        return Collections.unmodifiableList(clientActions);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.getOrDefault(key, Collections.emptyMap());
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    // ---- IFormView

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return resolveEntityName();
    }

    public String getFormId() {
        return param.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IFormView getParentView() {
        return parentView();
    }

    /** The parent this view was opened from, else the open view of its parent page id. */
    private FormView parentView() {
        return parent != null ? parent : getOpenView(param.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return getOpenView(pageId);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /** The control of that key: declared in the metadata, else an edit of a declared field, else a plain Control. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = Control.create(key, undeclaredControlDecl(key), this);
            controls.put(key, control);
        }
        return (T) control;
    }

    /** The declaration of a control the form does not declare: an edit of a declared field, else none (a plain Control). */
    protected Map<String, Object> undeclaredControlDecl(String key) {
        Map<String, Object> decl = new LinkedHashMap<>();
        Meta.FieldMeta field = meta.findField(key);
        if (field != null && field.type != null) {
            switch (field.type) {
                case "basedata": decl.put("type", "BasedataEdit"); break;
                case "mulbasedata": decl.put("type", "MulBasedataEdit"); break;
                case "combo": decl.put("type", "ComboEdit"); break;
                case "entry": decl.put("type", "EntryGrid"); break;
                case "text": decl.put("type", "TextEdit"); break;
                default: decl.put("type", "FieldEdit");
            }
        }
        return decl;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            getControl(key).setVisible(Boolean.TRUE.equals(visible));
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            getControl(key).setEnable(Boolean.TRUE.equals(enable));
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            getControl(key).setEnable(Boolean.TRUE.equals(enable), rowIndex);
        }
    }

    @Override
    public void showTipNotification(String msg) {
        messages.add("tip: " + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        messages.add("error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        messages.add("success: " + msg);
    }

    @Override
    public void showMessage(String msg) {
        messages.add("message: " + msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options) {
        showConfirm(msg, null, options, ConfirmTypes.Default, null, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        showConfirm(msg, detail, options, types, listener, null);
    }

    /** Records the confirm; answerConfirm answers it (a confirm without listener is answered to nobody). */
    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        messages.add("confirm: " + msg);
        lastConfirm = listener != null ? listener : new ConfirmCallBackListener(null, new Object());
    }

    @Override
    public void showOperationResult(OperationResult result) {
        showOperationResult(result, null);
    }

    @Override
    public void showOperationResult(OperationResult result, String title) {
        StringBuilder text = new StringBuilder("operation: ");
        if (result == null || result.isSuccess()) {
            text.append(title != null ? title : "success");
        } else {
            text.append(title != null ? title : "failed");
            if (result.getMessage() != null) {
                text.append(' ').append(result.getMessage());
            }
            result.getAllErrorOrValidateInfo().forEach(info -> text.append(' ').append(info.getMessage()));
        }
        messages.add(text.toString());
    }

    /** Opens the child form (its plug-ins from the metadata) with this view as parent. */
    @Override
    public void showForm(FormShowParameter childParam) {
        open(childParam, this);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, null);
    }

    /** beforeDoOperation (may cancel), the operation, afterDoOperation with its result. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = meta.getOperationType(operateKey);
        AbstractOperate op = createOperate(type);
        op.setOperateKey(operateKey);
        if (meta.getOperationName(operateKey) != null) {
            op.setOperateName(new LocaleString(meta.getOperationName(operateKey)));
        }
        op.setOption(option != null ? option : OperateOption.create());
        OperationResult[] holder = new OperationResult[1];
        runAction(() -> {
            BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
            firePlugins(p -> p.beforeDoOperation(before));
            if (before.isCancel()) {
                OperationResult cancelled = new OperationResult();
                cancelled.setSuccess(false);
                cancelled.setMessage(before.getCancelMessage());
                if (before.getCancelMessage() != null) {
                    showErrorNotification(before.getCancelMessage());
                }
                holder[0] = cancelled;
                return;
            }
            // refresh is no server operation: it reloads, and afterDoOperation gets no result
            OperationResult result = "refresh".equals(type) ? null : runOperation(type, op);
            if (result != null && !meta.getOperationPlugins(operateKey).isEmpty()) {
                // a record deleted meanwhile is not among the operation's data entities
                DynamicObject[] records = result.getSuccessPkIds().stream().map(pk -> Store.get(resolveEntityName(), pk))
                        .filter(Objects::nonNull).toArray(DynamicObject[]::new);
                OperationServiceHelper.runServicePlugins(meta, operateKey, records, op.getOption(), result);
            }
            if (result == null || result.isSuccess()) {
                afterOperationRefresh(type);
            }
            AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
            firePlugins(p -> p.afterDoOperation(after));
            // the platform reports the result of a data operation, unless a plug-in turned it off
            boolean dataOp = "save".equals(type) || "submit".equals(type) || "delete".equals(type);
            if (result != null && result.isShowMessage() && (dataOp || !result.isSuccess())) {
                StringBuilder text = new StringBuilder("operation: " + operateKey + (result.isSuccess() ? " success" : " failed"));
                if (!result.isSuccess() && result.getMessage() != null) {
                    text.append(' ').append(result.getMessage());
                }
                result.getAllErrorOrValidateInfo().forEach(info -> text.append(' ').append(info.getMessage()));
                messages.add(text.toString());
            }
            holder[0] = result;
        });
        return holder[0];
    }

    private static AbstractOperate createOperate(String type) {
        switch (type) {
            case "save": return new Save();
            case "submit": return new Submit();
            case "donothing": return new Donothing();
            case "deleteentry": return new DeleteEntry();
            case "newentry":
            case "refresh": return new FormOperate();
            default: return new DefaultEntityOperate();
        }
    }

    /** Runs the operation: save/submit store the data, delete removes records, newentry/deleteentry edit an entry; others change nothing. */
    protected OperationResult runOperation(String type, AbstractOperate op) {
        OperationResult result = new OperationResult();
        switch (type) {
            case "save":
            case "submit": {
                DynamicObject data = model.getDataEntity();
                SaveServiceHelper.save(new DynamicObject[]{data});
                result.getSuccessPkIds().add(data.getPkValue());
                result.setBillCount(1);
                model.setDataChanged(false);
                if (param.getStatus() == OperationStatus.ADDNEW) {
                    param.setStatus(OperationStatus.EDIT);
                }
                if (param instanceof BillShowParameter) {
                    ((BillShowParameter) param).setPkId(data.getPkValue());
                }
                break;
            }
            case "delete": {
                List<Object> pks = getSelectedPksForOperation();
                if (!pks.isEmpty()) {
                    DeleteServiceHelper.delete(resolveEntityName(), pks.toArray());
                    result.getSuccessPkIds().addAll(pks);
                    result.setBillCount(pks.size());
                }
                break;
            }
            case "newentry": {
                String entry = entryOfOperation(op);
                if (entry != null) {
                    model.createNewEntryRow(entry);
                }
                break;
            }
            case "deleteentry": {
                String entry = entryOfOperation(op);
                if (entry != null) {
                    Control grid = getControl(entry);
                    int[] rows = grid instanceof EntryGrid ? ((EntryGrid) grid).getSelectRows() : null;
                    if (rows == null || rows.length == 0) {
                        int current = model.getEntryCurrentRowIndex(entry);
                        rows = current >= 0 ? new int[]{current} : new int[0];
                    }
                    model.deleteEntryRows(entry, rows);
                }
                break;
            }
            default:
                break;
        }
        return result;
    }

    /** The entry an entry operation works on: option variable "entryKey", else the one its metadata declares, else the form's first entry. */
    private String entryOfOperation(AbstractOperate op) {
        Map<String, String> vars = op.getOption().getVariables();
        if (vars != null && vars.get("entryKey") != null) {
            return vars.get("entryKey");
        }
        if (meta.getOperationEntry(op.getOperateKey()) != null) {
            return meta.getOperationEntry(op.getOperateKey());
        }
        for (IDataEntityProperty p : model.getDataEntity().getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                return p.getName();
            }
        }
        return null;
    }

    /** The records a delete operation removes: on a form, its saved record. */
    protected List<Object> getSelectedPksForOperation() {
        Object pk = model.getDataEntity().getPkValue();
        return Store.isEmptyId(pk) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(pk));
    }

    /** Called after a successful operation: refresh reloads the record from the store (a list re-reads its rows). */
    protected void afterOperationRefresh(String opType) {
        if ("refresh".equals(opType)) {
            loadData();
        }
    }

    @Override
    public void updateView(String key) {
    }

    /** Merged into the control's metadata as the client would. */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(metadata);
    }

    /** beforeClosed (may cancel), pageRelease, then the parent's closedCallBack with the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        runAction(() -> {
            BeforeClosedEvent before = new BeforeClosedEvent(this);
            firePlugins(p -> p.beforeClosed(before));
            if (before.isCancel()) {
                return;
            }
            closed = true;
            PAGES.remove(pageId);
            firePlugins(p -> p.pageRelease(new EventObject(this)));
            CloseCallBack callBack = param.getCloseCallBack();
            FormView target = parentView();
            if (callBack != null && target != null) {
                target.fireClosedCallBack(callBack, returnData);
            }
        });
    }

    private void fireClosedCallBack(CloseCallBack callBack, Object data) {
        ClosedCallBackEvent evt = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        if (callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(evt);
            return;
        }
        firePlugins(p -> {
            if (p.getClass().getName().equals(callBack.getControllerClassName())) {
                p.closedCallBack(evt);
            }
        });
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    /** Keeps the show parameter's custom params as they are now for the next user actions. */
    @Override
    public void cacheFormShowParameter() {
        cachedCustomParams = SerializationUtils.serializeToBase64(new LinkedHashMap<>(param.getCustomParams()));
    }

    /** Queued: clientCallBack fires on the plug-ins when the current user action ends. */
    @Override
    public void addClientCallBack(String name) {
        pendingClientCallBacks.add(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceType) {
        if (serviceType == IClientViewProxy.class) {
            IClientViewProxy proxy = (name, value) -> clientActions.add(name + ": " + value);
            return (T) proxy;
        }
        if (serviceType == IFormController.class) {
            IFormController controller = this::fireRegisterListener;
            return (T) controller;
        }
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + param.getFormId() + ", " + pageId + "]";
    }
}
