/*
 * Drives the template version of the talent-map configuration form on top of a shared talent-map
 * edit base, and listens for row clicks on the "talentmapentry" card entry. New data gets one
 * default map row. Binding names the map tabs and highlights the default row. Row add, delete and
 * click, and the "refreshCurrentMapDim" client callback, all end by recording or reading the
 * base's current clicked row and passing it to selectTalentMapTab, so the highlighted tab always
 * follows that recorded row. Save and submit run a pre-save hook and refresh the view on success,
 * and "mapinteract" dispatches on an option variable and may then change the status field.
 */
package kd.tdc.oatr.formplugin.web.activity.template;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;
import kd.tdc.oatr.common.constants.enums.TalentMapPageSourceTypeEnum;
import kd.tdc.oatr.formplugin.web.activity.ReviewTalentMapConfigCommonEdit;

import org.apache.commons.lang.StringUtils;

/**
 * 评审活动人才地图配置
 */
public final class ReviewActivityTplMapConfigEdit extends ReviewTalentMapConfigCommonEdit implements RowClickEventListener {

    @Override
    public void registerListener(EventObject evt) {
        // The base registration runs first. Adding this plugin as a row-click listener is what
        // makes entryRowClick fire for the map card entry.
        super.registerListener(evt);
        CardEntry mapEntry = this.getControl("talentmapentry");
        mapEntry.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        // 创建一条默认的地图
        int defaultTalentMapRow = this.createNewDefaultTalentMap();
        // The first map created with new data is always marked default. Rows added later through
        // afterAddRow are default only when their index is 0.
        this.initNewTalentMapData(defaultTalentMapRow, true);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);

        // Tab names are set before the selection step, so the highlighted tab already shows its
        // final name.
        this.setTalentMapTabName();
        // 获取第一条地图的行索引
        int defaultMapRow = this.getDefaultTalentMapRow();
        // 选中高亮第一张地图
        this.selectTalentMapTab(defaultMapRow);
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // This runs after the base binding has finished, so it works on the fully bound model.
        this.setInitTalentMapDataChange();
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);

        String actionName = e.getName();
        // The name must match exactly. This callback clears the entry dimensions and then
        // re-highlights the recorded clicked row, so the user stays on the map they last chose.
        if (actionName.equals("refreshCurrentMapDim")) {
            this.deleteEntryDimension();

            int clickCurrentRow = this.getCurrentClickRow();
            this.selectTalentMapTab(clickCurrentRow);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // Save and submit share one pre-save step, and it runs before the operation itself
        // executes.
        if (operateKey.equals("save") || operateKey.equals("submit")) {
            this.beforeSaveAndSubmit();
        }

        if (HRStringUtils.equals(operateKey, "mapinteract")) {
            OperateOption option = operate.getOption();
            // The action travels as the "interactAction" option variable. Only
            // "actionUpdateTalentMapData" has an effect in interactAction, and any other value is
            // ignored.
            String actionName = option.getVariableValue("interactAction");
            interactAction(actionName);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The view is refreshed only when the operation succeeded; a failed save or submit leaves
        // the form as it was.
        if ((operateKey.equals("save") || operateKey.equals("submit")) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // 成功后刷新视图
            this.getView().invokeOperation("refresh");
        }

        if (StringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "mapinteract")) {
            String formId = this.getView().getFormShowParameter().getFormId();
            // When the form's base-data config requires audit, status is left untouched. Otherwise
            // status changes only if isCommonType holds and the operation succeeded.
            boolean audit = isNeedAudit(formId);
            if (audit) { return; }

            if (isCommonType()) {
                OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
                if (operationResult.isSuccess()) {
                    // 发布状态
                    this.getModel().setValue("status", "A");
                }
            }
        }
    }

    /**
     * Entities that do not inherit the history-model template always count as common. For those
     * that do, iscurrentversion must be true and datastatus must be the TEMP status or empty.
     * Example: current version with an empty status gives true; a non-current version gives false
     * whatever its status.
     */
    private boolean isCommonType() {
        boolean inheritHisModelTemplate = HisModelServiceHelper.isInheritHisModelTemplate(this.getModel().getDataEntity().getDataEntityType().getName());
        if (inheritHisModelTemplate) {
            Boolean isCurrentVersion = (Boolean) this.getModel().getValue("iscurrentversion");
            String dataStatus = (String) this.getModel().getValue("datastatus");
            return isCurrentVersion
                    && (HRStringUtils.equals(dataStatus, HisModelDataStatusEnum.TEMP.getStatus()) || HRStringUtils.isEmpty(dataStatus));
        } else {
            return true;
        }
    }

    /**
     * 是否需要工作流
     *
     * @param formId 表单标识
     * @return 结果
     */
    private boolean isNeedAudit(String formId) {
        // Reads the "auditcheck" entry from the form's base-data status config and unboxes it to a
        // boolean.
        Map<String, Object> status = HRBaseDataConfigUtil.getStatus(formId);
        return (Boolean) status.get("auditcheck");
    }

    private void interactAction(String actionName) {
        if (HRStringUtils.equals(actionName, "actionUpdateTalentMapData")) {
            this.updateTalentMapEntryData();
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs evt) {
        super.afterAddRow(evt);

        EntryProp entryProp = evt.getEntryProp();
        String name = entryProp.getName();

        // Only additions to the map entry are handled here; other entries get only the base
        // behaviour.
        if (name.equals("talentmapentry")) {

            // 创建地图维度
            RowDataEntity[] rowDataEntities = evt.getRowDataEntities();
            // Only the first added row is read, so in a multi-row add only that row is initialised
            // and selected. Example: the first map added to an empty entry has index 0 and becomes
            // default.
            int currentRowIndex = rowDataEntities[0].getRowIndex();
            // 第一条数据设置为默认数据
            boolean isDefault = currentRowIndex == 0;
            this.initNewTalentMapData(currentRowIndex, isDefault);

            // 已选中
            this.recordCurrentClickRow(currentRowIndex);

            // The row is read back from the recorded state, the same path entryRowClick uses, so
            // every selection goes through recordCurrentClickRow.
            int clickCurrentRow = this.getCurrentClickRow();
            this.selectTalentMapTab(clickCurrentRow);
        }
    }

    /**
     * 删除地图选项卡
     * @param evt 事件对象
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs evt) {
        super.afterDeleteRow(evt);
        EntryProp entryProp = evt.getEntryProp();
        String name = entryProp.getName();

        if (name.equals("talentmapentry")) {
            // 删除地图后，自动选中第一条地图
            int row = this.getDefaultTalentMapRow();
            this.selectTalentMapTab(row);
        }
    }

    /**
     * 现在只允许选中一张地图
     * @param evt 事件对象
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid source = (EntryGrid)evt.getSource();
        String key = source.getKey();
        if (key.equals("talentmapentry")) {
            int row = evt.getRow();
            // 点击的是当前选中的行
            int currentClickRow = this.getCurrentClickRow();
            // Clicking the row that is already selected returns early, so the tab is not selected
            // again.
            if (row == currentClickRow){
                return;
            }

            // 当没选中地图，获取默认第一条地图
            if (row == -1){
              // A row of -1 means no map row was hit, so the default map row is used instead.
              row = this.getDefaultTalentMapRow();
            }
            this.recordCurrentClickRow(row);

            int clickCurrentRow = this.getCurrentClickRow();
            this.selectTalentMapTab(clickCurrentRow);
        }
    }

    @Override
    public String getTalentMapSourceType() {
        // Tells the shared base that this page is the template source type.
        return TalentMapPageSourceTypeEnum.TEMPLATE.getNumber();
    }
}
