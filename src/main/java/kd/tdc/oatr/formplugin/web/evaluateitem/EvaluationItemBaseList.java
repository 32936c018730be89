/*
 * Adds a list action that turns selected capacity items into new evaluation items. When the
 * ref_capacityitem operation succeeds, a list of enabled hbss_capacityitem records opens with a
 * close callback. The rows picked there flow to refCapacityItem, which requires an oatr_evaitem
 * code rule, loads the chosen capacity items' grade data, builds one new evaluation item per row
 * and saves them all in a single save operation. The outcome is then shown and the list refreshed.
 */
package kd.tdc.oatr.formplugin.web.evaluateitem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bd.pojo.CtrlStrategyEnum;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public final class EvaluationItemBaseList extends HRDataBaseList {

    /**
     * Action id that ties the picker's close event back to closedCallBack.
     */
    private static final String REF_CAPACITY_ITEM_ACTION = "action_ref_capacityitem";
    private static final String PAGE_CAPACITY_ITEM = "hbss_capacityitem";

    private static final String KEY_REF_CAPACITY_ITEM = "ref_capacityitem";
    private static final String KEY_CAPACITY_ITEM = "capacityitem";

    /**
     * Shared helper for oatr_evaitem, used to create empty objects and to name the entity when ids
     * are allocated.
     */
    private static final HRBaseServiceHelper REPOSITORY =  new HRBaseServiceHelper("oatr_evaitem");

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();

        // 【引用能力素质项】按钮，弹出能力素质项列表
        if (HRStringUtils.equals(operateKey, KEY_REF_CAPACITY_ITEM) && operationResult.isSuccess()) {
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(PAGE_CAPACITY_ITEM, true);
            ListFilterParameter filterParameter = new ListFilterParameter();
            // Only capacity items whose enable field equals "1" are offered.
            filterParameter.getQFilters().add(new QFilter("enable", "=", "1"));
            listShowParameter.setListFilterParameter(filterParameter);
            CloseCallBack closeCallBack = new CloseCallBack(this, REF_CAPACITY_ITEM_ACTION);
            listShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(listShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // 引用能力素质项弹窗列表关闭回调
        if (HRStringUtils.equals(actionId, REF_CAPACITY_ITEM_ACTION)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            // A missing or empty selection creates nothing.
            if (CollectionUtils.isEmpty(returnData)) {
                return;
            }

            refCapacityItem(returnData);
        }

    }

    private void refCapacityItem(ListSelectedRowCollection returnData) {
        List<DynamicObject> dynamicObjectList = new ArrayList<>(returnData.size());
        // The code rule is looked up against an empty evaluation item; without one the whole
        // reference is abandoned before any record is built.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("oatr_evaitem", REPOSITORY.generateEmptyDynamicObject(), null);

        if (codeRule == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("未设置评估项编码规则，请联系系统管理员。",
                    "EvaluationItemBaseList_1", "tdc-oatr-formplugin"));
            return;
        }

        List<Long> capacityItemIds = new ArrayList<>(returnData.size());
        for (ListSelectedRow row : returnData) {
            // Primary keys are converted through their string form to Long for the in filter.
            capacityItemIds.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
        }

        Map<Long, DynamicObject> capacityItemMap = new HashMap<>();

        if (!capacityItemIds.isEmpty()) {
            HRBaseServiceHelper capacityItemRepo = new HRBaseServiceHelper(PAGE_CAPACITY_ITEM);
            // Loads only the type and the left entry rank names and sub-definitions that
            // fillGradeEntry copies, then indexes them by id.
            DynamicObject[] capacityItems = capacityItemRepo.load(
                    "id,type,leftentryentity.grouprankname,leftentryentity.groupsubdefinition",
                    new QFilter[] { new QFilter("id", "in", capacityItemIds) }
            );

            for (DynamicObject item : capacityItems) {
                capacityItemMap.put(item.getLong("id"), item);
            }
        }

        // One id per selected row is allocated up front, so row i receives idArr[i].
        long[] idArr = ORM.create().genLongIds(REPOSITORY.getEntityName(), returnData.size());
        Date now = new Date();

        HRBaseServiceHelper bosOrgHelper = new HRBaseServiceHelper("bos_org");
        // The current request's org becomes creating, using and owning org; if it cannot be loaded
        // those fields stay unset.
        DynamicObject adminOrg = bosOrgHelper.loadOne(RequestContext.get().getOrgId());

        for (int i = 0; i < returnData.size(); i++) {
            ListSelectedRow row = returnData.get(i);
            DynamicObject dynamicObject = REPOSITORY.generateEmptyDynamicObject();
            dynamicObjectList.add(dynamicObject);
            dynamicObject.set("id", idArr[i]);
            dynamicObject.set("name", row.getName());
            Object primaryKeyValue = row.getPrimaryKeyValue();
            dynamicObject.set("capacityitem", primaryKeyValue);
            dynamicObject.set("bsed", now);
            // Every new item takes effect now and uses the global-share control strategy.
            dynamicObject.set("ctrlstrategy", CtrlStrategyEnum.GLOBAL_SHARE.getCtrlStrategy());
            if (adminOrg != null) {
                dynamicObject.set("createorg", adminOrg);
                dynamicObject.set("useorg", adminOrg);
                dynamicObject.set("org", adminOrg);
                // srccreateorg is set only when the entity type declares that property.
                if (dynamicObject.getDynamicObjectType().getProperties().containsKey("srccreateorg")) {
                    dynamicObject.set("srccreateorg", adminOrg);
                }
            }

            // A row whose capacity item is not in the loaded map gets no grade entries.
            DynamicObject capacityItem = capacityItemMap.get(primaryKeyValue);
            if (capacityItem != null) {
                fillGradeEntry(dynamicObject, capacityItem);
            }
        }

        OperateOption option = OperateOption.create();
        // The save runs with ishasright and skipCheckDataPermission both set to "true".
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckDataPermission", "true");

        // All new items go through one save, so a single result is reported for the whole
        // selection.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "oatr_evaitem",
                dynamicObjectList.toArray(new DynamicObject[0]), option);
        showTips(operationResult);
    }

    /**
     * Fills gradeentry from the capacity item's description type: "1" copies each left entry's
     * rank name and sub-definition, "2" adds two fixed localized rows, and any other type adds
     * nothing. Every added row gets a single-space gradescore.
     */
    private void fillGradeEntry(DynamicObject evaItem, DynamicObject capacityItem) {
        String descType = capacityItem.getString("type");
        DynamicObjectCollection gradeEntries = evaItem.getDynamicObjectCollection("gradeentry");

        // 描述方式为"1"时，直接取能力素质项维度描述表体行信息
        if (HRStringUtils.equals("1", descType)) {
            DynamicObjectCollection leftEntries = capacityItem.getDynamicObjectCollection("leftentryentity");
            // A type "1" item with no left entries yields no grade rows.
            if (leftEntries != null && !leftEntries.isEmpty()) {
                for (DynamicObject entry : leftEntries) {
                    DynamicObject newRow = gradeEntries.addNew();
                    newRow.set("gradename", entry.getLocaleString("grouprankname"));
                    newRow.set("gradedefinition", entry.getLocaleString("groupsubdefinition"));
                    newRow.set("gradescore", " ");
                }
            }
        }
        // 描述方式为"2"时，固定写行"符合"和"不符合"
        else if (HRStringUtils.equals("2", descType)) {
            DynamicObject row1 = gradeEntries.addNew();
            row1.set("gradename", ResManager.loadKDString("符合", "EvaluationItemConstants_0", "tdc-oatr-common"));
            row1.set("gradedefinition", ResManager.loadKDString("符合", "EvaluationItemConstants_0", "tdc-oatr-common"));
            row1.set("gradescore", " ");

            DynamicObject row2 = gradeEntries.addNew();
            row2.set("gradename", ResManager.loadKDString("不符合", "EvaluationItemConstants_1", "tdc-oatr-common"));
            row2.set("gradedefinition", ResManager.loadKDString("不符合", "EvaluationItemConstants_1", "tdc-oatr-common"));
            row2.set("gradescore", " ");
        }
    }

    private void showTips(OperationResult operationResult) {
        // Success shows a notification and failure shows the operation's own result; in both cases
        // the list is refreshed afterwards.
        if (operationResult.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("引用能力素质项成功。",
                    "EvaluationItemBaseList_0", "tdc-oatr-formplugin"));
        } else {
            this.getView().showOperationResult(operationResult);
        }
        this.getView().invokeOperation("refresh");
    }
}
