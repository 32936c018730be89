/*
 * Shared flow of the batch operations of the lists (start, end, stop, ...), in three steps:
 * 1. beforeDoOperation (first press): the selected records are checked against their status; if
 *    none may be processed the reasons are shown, otherwise a confirm popup (oatr_batchconfirm)
 *    lists what will and will not be processed; the press is cancelled.
 * 2. closedCallBack: a confirmed popup ({"iscofirm": true}) invokes the same operation again
 *    with the checked ids in its option.
 * 3. beforeDoOperation (second pass): the records are checked again and the valid ones are
 *    processed; the operation then goes on, and a successful one refreshes the list.
 */
package kd.tdc.oatr.bussiness.application.batchconfirm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.domain.common.DomainDataHelper;

public abstract class AbstractBatchConfirmFormService {

    /** The confirm popup: custom params opName, opKey, totalnum, validnum, errormsgs; returns {"iscofirm": true}. */
    public static final String FORM_BATCH_CONFIRM = "oatr_batchconfirm";
    /** Option variables of the confirmed second pass. */
    public static final String VAR_CONFIRMED = "batchconfirmed";
    public static final String VAR_IDS = "batchconfirmids";
    public static final String VAR_OP_NAME = "opName";
    private static final String CACHE_PREFIX = "batchconfirm_";

    /** Entity of the records processed. */
    protected abstract String getEntity();

    /** Display name of the operation when the caller set none. */
    protected abstract String getDefaultOpName();

    /** Why the record may not be processed, or null when it may. */
    protected abstract String validate(DynamicObject record);

    /** Processes the checked records (second pass). */
    protected abstract void execute(List<DynamicObject> records, AbstractFormPlugin plugin, OperateOption option);

    /** Close-callback action id of the confirm popup. */
    protected String getActionId(String opKey) {
        return opKey;
    }

    /**
     * Step 1 and 3: acts only when the running operation is opKey.
     */
    public void callValidatorBeforeDoOperation(BeforeDoOperationEventArgs args, String opKey, AbstractFormPlugin plugin) {
        if (!(args.getSource() instanceof FormOperate)) {
            return;
        }
        FormOperate operate = (FormOperate) args.getSource();
        if (!HRStringUtils.equals(opKey, operate.getOperateKey())) {
            return;
        }
        OperateOption option = operate.getOption();
        String opName = getOpName(option);
        IFormView view = plugin.getView();
        if ("true".equals(option.getVariableValue(VAR_CONFIRMED, ""))) {
            List<DynamicObject> valid = new ArrayList<>(10);
            List<String> errors = new ArrayList<>(10);
            check(loadRecords(parseIds(option.getVariableValue(VAR_IDS, "[]"))), valid, errors);
            if (valid.isEmpty()) {
                view.showErrorNotification(errors.isEmpty() ? noDataMsg(opName) : String.join("\n", errors));
                args.setCancel(true);
                return;
            }
            execute(valid, plugin, option);
            return;
        }

        List<Object> selectedIds = getSelectedIds(plugin, option);
        if (selectedIds.isEmpty()) {
            view.showErrorNotification(String.format(ResManager.loadKDString("请选择要%s的数据。",
                    "AbstractBatchConfirmFormService_0", "tdc-oatr-business"), opName));
            args.setCancel(true);
            return;
        }
        List<DynamicObject> valid = new ArrayList<>(10);
        List<String> errors = new ArrayList<>(10);
        DynamicObject[] records = loadRecords(selectedIds);
        check(records, valid, errors);
        if (records.length < selectedIds.size()) {
            errors.add(ResManager.loadKDString("数据已不存在，无法继续操作，请刷新页面。",
                    "AbstractBatchConfirmFormService_1", "tdc-oatr-business"));
        }
        if (valid.isEmpty()) {
            view.showErrorNotification(String.join("\n", errors));
            args.setCancel(true);
            return;
        }
        List<Long> validIds = valid.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        view.getPageCache().put(CACHE_PREFIX + opKey, SerializationUtils.toJsonString(validIds));
        view.getPageCache().put(CACHE_PREFIX + opKey + "_opname", opName);
        showConfirmForm(plugin, opKey, opName, selectedIds.size(), validIds.size(), errors);
        args.setCancel(true);
    }

    /**
     * Step 2: a confirmed popup runs the operation again on the checked records.
     */
    public void doOperationClosedCallBack(Object returnData, String opKey, AbstractFormPlugin plugin) {
        if (!isConfirmed(returnData)) {
            return;
        }
        IFormView view = plugin.getView();
        String idsJson = view.getPageCache().get(CACHE_PREFIX + opKey);
        if (HRStringUtils.isEmpty(idsJson)) {
            return;
        }
        String opName = view.getPageCache().get(CACHE_PREFIX + opKey + "_opname");
        view.getPageCache().remove(CACHE_PREFIX + opKey);
        view.getPageCache().remove(CACHE_PREFIX + opKey + "_opname");
        OperateOption option = OperateOption.create();
        option.setVariableValue(VAR_CONFIRMED, "true");
        option.setVariableValue(VAR_IDS, idsJson);
        if (HRStringUtils.isNotEmpty(opName)) {
            option.setVariableValue(VAR_OP_NAME, opName);
        }
        fillConfirmOption(view, option);
        view.invokeOperation(opKey, option);
    }

    /**
     * A successful operation refreshes the list.
     */
    public void refreshAfterDoOperation(AfterDoOperationEventArgs args, AbstractFormPlugin plugin) {
        OperationResult result = args.getOperationResult();
        if (result != null && result.isSuccess()) {
            plugin.getView().invokeOperation("refresh");
        }
    }

    /** Extra option variables of the confirmed pass (none by default). */
    protected void fillConfirmOption(IFormView view, OperateOption option) {
    }

    /** Opens the confirm popup with the check result. */
    protected void showConfirmForm(AbstractFormPlugin plugin, String opKey, String opName, int total, int validNum,
                                   List<String> errors) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_BATCH_CONFIRM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("opKey", opKey);
        parameter.setCustomParam("opName", opName);
        parameter.setCustomParam("totalnum", String.valueOf(total));
        parameter.setCustomParam("validnum", String.valueOf(validNum));
        parameter.setCustomParam("errormsgs", new ArrayList<>(errors));
        parameter.setCustomParam("confirmmsg", confirmMsg(total, validNum, opName));
        parameter.setCloseCallBack(new CloseCallBack(plugin, getActionId(opKey)));
        plugin.getView().showForm(parameter);
    }

    /** The confirm question: how many of the selected records will be processed. */
    protected static String confirmMsg(int total, int validNum, String opName) {
        return String.format(ResManager.loadKDString("共选择%1$s条数据，其中%2$s条可%3$s，确认要%3$s吗？",
                "AbstractBatchConfirmFormService_2", "tdc-oatr-business"), total, validNum, opName);
    }

    /** Splits the records into those that may be processed and the messages of the others. */
    protected void check(DynamicObject[] records, List<DynamicObject> valid, List<String> errors) {
        for (DynamicObject record : records) {
            String reason = validate(record);
            if (reason == null) {
                valid.add(record);
            } else {
                errors.add(displayName(record) + "：" + reason);
            }
        }
    }

    /** How a record is named in messages. */
    protected String displayName(DynamicObject record) {
        String name = record.getString("name");
        if (HRStringUtils.isEmpty(name)) {
            name = record.getString("number");
        }
        return HRStringUtils.isEmpty(name) ? String.valueOf(record.getLong("id")) : name;
    }

    /** Ids of the selected rows of the list (none when the view is not a list). */
    protected List<Object> getSelectedIds(AbstractFormPlugin plugin, OperateOption option) {
        IFormView view = plugin.getView();
        if (!(view instanceof IListView)) {
            return Collections.emptyList();
        }
        ListSelectedRowCollection selectedRows = ((IListView) view).getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(Arrays.asList(selectedRows.getPrimaryKeyValues()));
    }

    /** Sets the records' status field, with the modifier and the modify time, and saves them. */
    protected void saveStatus(List<DynamicObject> records, String statusField, String status) {
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        for (DynamicObject record : records) {
            record.set(statusField, status);
            record.set("modifier", userId);
            record.set("modifytime", now);
        }
        new HRBaseServiceHelper(getEntity()).save(records.toArray(new DynamicObject[0]));
    }

    /** Sets the value of the entry row whose key field holds key, adding the row when there is none. */
    protected static void upsertEntryRow(DynamicObjectCollection entry, String keyField, String key, String valueField,
                                         Object value) {
        DynamicObject row = entry.stream().filter(r -> key.equals(r.getString(keyField))).findFirst().orElse(null);
        if (row == null) {
            row = entry.addNew();
            row.set(keyField, key);
        }
        row.set(valueField, value);
    }

    protected DynamicObject[] loadRecords(List<?> ids) {
        List<Long> longIds = ids.stream().map(id -> Long.valueOf(String.valueOf(id))).collect(Collectors.toList());
        return DomainDataHelper.loadByIds(getEntity(), longIds);
    }

    protected String getOpName(OperateOption option) {
        String opName = option.getVariableValue(VAR_OP_NAME, "");
        return HRStringUtils.isEmpty(opName) ? getDefaultOpName() : opName;
    }

    private static String noDataMsg(String opName) {
        return String.format(ResManager.loadKDString("没有可%s的数据。", "AbstractBatchConfirmFormService_3",
                "tdc-oatr-business"), opName);
    }

    private static List<?> parseIds(String json) {
        List<?> list = SerializationUtils.fromJsonString(json, List.class);
        return list == null ? Collections.emptyList() : list;
    }

    /** {"iscofirm": true}. */
    private static boolean isConfirmed(Object returnData) {
        return returnData instanceof Map && "true".equalsIgnoreCase(String.valueOf(((Map<?, ?>) returnData).get("iscofirm")));
    }
}
