/*
 * Drives a bill edit form whose grid configuration is edited in a custom control and stored as a
 * JSON string in the gridconfig_tag field. After binding, the control receives either the stored
 * configuration or, for a new bill, a default 3 by 3 layout. A save or submit is first cancelled,
 * its key parked in the page cache and the control asked for its data. When the control answers
 * with the submit event, the JSON is written to the model and the same operation runs again with
 * isConfirmSave set to "1", which lets it through. Every payload sent to the control carries an
 * edit or view page status taken from the control's lock setting.
 */
package kd.tdc.oatr.formplugin.web.configure.gridtemplate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.oatr.common.bo.gridtemplate.GridBlockInfo;
import kd.tdc.oatr.common.bo.gridtemplate.GridConfigInfo;
import kd.tdc.oatr.common.bo.gridtemplate.GridTextInfo;
import kd.tdc.tdcs.bussiness.application.formservice.FormCommonService;

/**
 * <p>
 * 九宫格模板编辑界面 <br />
 * </p>
 *
 * @see HRDataBaseEdit
 */
public final class GridTemplateEdit extends HRDataBaseEdit {

    /**
     * 九宫格配置控件ID
     */
    private static final String CONTROL_GRIDCONFIGCTL = "gridconfigctl";
    /**
     * 相应请求时，页面触发的修改事件（九宫格初始化使用）
     */
    private static final String CUSTOM_EVENT_LOAD_DATA = "loadData";
    /**
     * 相应请求时，参数事件临时状态:初始化
     */
    private static final String CUSTOM_EVENT_STATUS_INIT = "init";
    /**
     * 相应请求时，页面触发的事件（九宫格提交数据使用）
     */
    private static final String CUSTOM_EVENT_SUBMIT_DATA = "submitGridTemplateData";

    /**
     * 相应请求时，参数事件临时状态:更新
     */
    private static final String CUSTOM_EVENT_STATUS_UPDATE = "update";

    /**
     * 操作参数: 是否确认保存
     */
    private static final String OP_OPTION_IS_CONFIRM_SAVE = "isConfirmSave";

    /**
     * 缓存： 当前操作标识
     */
    private static final String CACHE_CURRENT_OP_KEY = "currentOpKey";

    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
        // Loading the control may write gridnum for a new bill, so the changed flag is cleared
        // afterwards to keep that default from counting as a user edit.
        initGridData();
        // 设置数据修改状态为 false
        this.getModel().setDataChanged(false);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Runs after the parent's handling; it may cancel the operation so the grid data can be
        // fetched from the control first.
        saveAndSubmitOpBefore(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        //操作后刷新界面
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A failed operation, or one with no result, leaves the form as it is.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        // A save keeps the current view; any other successful operation, including the re-invoked
        // submit, reloads the form.
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        //保存操作不刷新界面
        if (HRStringUtils.equals(operateKey, "save")) {
            return;
        }
        this.getView().invokeOperation("refresh");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // updatetime is written on every intercepted save or submit, and here it is passed to
        // setPropertyNotDataChanged before the form closes.
        FormCommonService commonService = new FormCommonService();
        commonService.setPropertyNotDataChanged(getModel(), new String[] { "updatetime" });
    }

    /**
     * First pass of a save or submit: isConfirmSave defaults to "0", so any save or submit not
     * launched by customEvent is cancelled here. Other operation keys, and a second pass carrying
     * "1", run unchanged.
     */
    private void saveAndSubmitOpBefore(final BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        OperateOption option = operate.getOption();
        String isConfirmSave = option.getVariableValue(OP_OPTION_IS_CONFIRM_SAVE,"0");

        List<String> opKeyList = Lists.newArrayList();
        opKeyList.add("save");
        opKeyList.add("submit");
        if(opKeyList.contains(operateKey) && HRStringUtils.equals(isConfirmSave,"0")){
            // Cancelling stops this pass; the operation only goes ahead when customEvent invokes
            // it again.
            args.setCancel(true);

            //自定义控件进行数据保存后进行操作
            //对自定义控件设置保存数据
            getPageCache().put(CACHE_CURRENT_OP_KEY, operateKey);
            // The cached key tells customEvent which operation to resume, and the control receives
            // a submitGridTemplateData/update payload asking for its current data.
            CustomControl gridControl = (CustomControl)this.getControl(CONTROL_GRIDCONFIGCTL);
            Map<String,Object> mapData = this.getCustomEventParams(CUSTOM_EVENT_SUBMIT_DATA, CUSTOM_EVENT_STATUS_UPDATE);
            gridControl.setData(mapData);

            //设置单据更新时间
            this.getModel().setValue("updatetime",new Date());
        }
    }

    @Override
    public void customEvent(CustomEventArgs eventArgs) {
        super.customEvent(eventArgs);
        String eventName = eventArgs.getEventName();

        // Handles the control's reply to the request sent from saveAndSubmitOpBefore.
        if(eventName.equals(CUSTOM_EVENT_SUBMIT_DATA)){
            String opKey = getPageCache().get(CACHE_CURRENT_OP_KEY);
            // Without a cached key no save or submit is waiting, so the reply is ignored.
            if(HRStringUtils.isEmpty(opKey)){
                return;
            }
            // The key is removed before re-invoking, so a repeated reply finds no key and cannot
            // start the operation twice.
            getPageCache().remove(CACHE_CURRENT_OP_KEY);

            String data = eventArgs.getEventArgs();
            // The event string is stored unchanged as the configuration JSON that initGridData
            // later deserializes into GridConfigInfo.
            this.getModel().setValue("gridconfig_tag",data);
            OperateOption operateOption = OperateOption.create();
            // The value "1" makes saveAndSubmitOpBefore let this invocation through instead of
            // cancelling it again.
            operateOption.setVariableValue(OP_OPTION_IS_CONFIRM_SAVE,"1");
            this.getView().invokeOperation(opKey,operateOption);
        }
    }

    /**
     * <p>
     * 初始化页面数据
     * </p>
     */
    private void initGridData() {
        // Builds the loadData/init payload; a stored configuration is deserialized and placed
        // under "data", otherwise buildNewGridData may supply a default.
        CustomControl gridControl = (CustomControl)this.getView().getControl(CONTROL_GRIDCONFIGCTL);
        Map<String,Object> mapData = this.getCustomEventParams(CUSTOM_EVENT_LOAD_DATA, CUSTOM_EVENT_STATUS_INIT);
        String gridConfig = (String)this.getModel().getValue("gridconfig_tag");
        if(!HRStringUtils.isEmpty(gridConfig)){
            GridConfigInfo gridConfigInfo = SerializationUtils.fromJsonString(gridConfig, GridConfigInfo.class);
            mapData.put("data",gridConfigInfo);
        }else{
            //如果是新增状态一开始就给一个默认的数据
            buildNewGridData(mapData);
        }

        // A bill that is not new and has no stored configuration sends the control a payload with
        // no "data" entry.
        gridControl.setData(mapData);
    }

    private void buildNewGridData(Map<String,Object> mapData){
        // Only a newly added bill gets default blocks; every other status leaves mapData and
        // gridnum untouched.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if(!status.equals(OperationStatus.ADDNEW)){
            return;
        }
        int xAS = 3;
        int yAS = 3;

        GridConfigInfo configInfo = new GridConfigInfo();
        String defColor = "#276FF5";
        configInfo.setColorScheme(defColor);

        configInfo.setxAxisScales(xAS);
        configInfo.setyAxisScales(yAS);

        List<GridBlockInfo> gridBlockList = Lists.newArrayList();

        int num = 0;
        // Blocks are numbered row by row starting at 1, so the 3 by 3 loop yields numbers 1 to 9
        // and num ends at 9.
        for (int i = 0; i < xAS; i++) {
            for (int j = 0; j < yAS; j++) {
                num += 1;
                GridBlockInfo blockInfo = new GridBlockInfo();
                //设置序号
                blockInfo.setNumber(String.valueOf(num));

                //设置格子文字
                GridTextInfo nameInfo = new GridTextInfo();
                // The localized name template receives the block number as its {0} argument, so
                // block 4 gets the template text with 4 filled in.
                String defaultName = ResManager.loadKDString("{0}号格子", "GridTemplateEdit_0", "tdc-oatr-formplugin", num);
                nameInfo.setText(defaultName);
                String fontColor = "#212121";
                nameInfo.setFontColor(fontColor);
                blockInfo.setName(nameInfo);

                GridTextInfo descInfo = new GridTextInfo();
                String defaultDesc = "";
                descInfo.setText(defaultDesc);
                String descFontColor = "#999999";
                descInfo.setFontColor(descFontColor);
                blockInfo.setDesc(descInfo);

                // Background opacity rises by 0.02 per block from 0.1: block 1 gives 0.1, block 5
                // gives 0.18, block 9 gives 0.26. BigDecimal keeps the sums exact before the
                // conversion to double.
                BigDecimal diaValue = BigDecimal.valueOf(0.1)
                        .add(BigDecimal.valueOf(0.02).multiply(BigDecimal.valueOf(num - 1)));
                blockInfo.setBackColor("rgba(39,111,245, " + diaValue.doubleValue() + ")");
                gridBlockList.add(blockInfo);
            }
        }

        configInfo.setGridBlocks(gridBlockList);

        mapData.put("data",configInfo);
        // gridnum records the block count, 9 for the default layout.
        getModel().setValue("gridnum",num);
    }

    /**
     * <p>
     * 获取请求时参数数据MAP
     * </p>
     *
     * @param eventName   事件名称
     * @param eventStatus 事件临时状态
     * @return 返回MapData
     */
    private Map<String, Object> getCustomEventParams(final String eventName, final String eventStatus) {
        // Common envelope for every message to the control: a fixed code 200 and success true, the
        // event name and status, the current time in milliseconds and a page status.
        Map<String,Object> mapData = Maps.newHashMap();
        mapData.put("code",200);
        mapData.put("success",true);
        mapData.put("eventName",eventName);
        mapData.put("eventStatus",eventStatus);
        mapData.put("times",System.currentTimeMillis() );
        mapData.put("pageStatus","edit");
        // pageStatus defaults to edit and becomes view when the control's lock applies to the
        // current bill status.
        if(!this.isEditable()){
            mapData.put("pageStatus","view");
        }
        return mapData;
    }

    /**
     * <p>
     * 判断当前单据是否可以编辑 <br />
     * 该方法为页面渲染提供数据 <br />
     * 如果当前单据状态被控件锁定，则页面为查看状态<br />
     * </p>
     *
     * @return 是否可编辑
     */
    private boolean isEditable() {
        CustomControl gridControl = (CustomControl)this.getView().getControl(CONTROL_GRIDCONFIGCTL);
        String lock = gridControl.getLock();
        // 获取单据操作状态
        int statusValue = this.getBillStatusValue();
        // 判断当前状态是否被锁定，未锁定则可编辑
        boolean isLock = this.isLock(statusValue, lock);
        return !isLock;
    }

    /**
     * <p>
     * 获取单据操作状态值 <br />
     * </p>
     *
     * @return 单据操作状态值
     */
    private int getBillStatusValue() {
        BaseShowParameter formShowParameter = (BaseShowParameter)this.getView().getFormShowParameter();
        // The show parameter is cast to BaseShowParameter, so the form must have been opened with
        // that parameter type.
        return formShowParameter.getBillStatus().getValue();
    }

    /**
     * <p>
     * 单据是否被锁定
     * 提供参数：
     * - "new" : 仅在添加状态下锁定 <br />
     * - "edit" : 仅在编辑状态下锁定 <br />
     * - "view" : 仅在查看状态下锁定 <br />
     * - "submit" : 仅在提交状态下锁定 <br />
     * - "audit" : 仅在审核状态下锁定 <br />
     * </p>
     *
     * @param status 单据状态值
     * @param lock 锁定指令
     * @return 是否被锁定
     */
    boolean isLock(final int status, final String lock) {
        // A null or empty lock never locks the page.
        if (HRStringUtils.isEmpty(lock)) {
            return false;
        }
        // Matching is by substring, so one lock string can name several statuses: with lock
        // "edit,view" a bill in EDIT or VIEW status is locked while one in ADDNEW stays editable.
        return (BillOperationStatus.ADDNEW.getValue() == status && lock.contains("new")
            || BillOperationStatus.EDIT.getValue() == status && lock.contains("edit") || BillOperationStatus.VIEW
                .getValue() == status && lock.contains("view")
            || BillOperationStatus.SUBMIT.getValue() == status && lock.contains("submit") || BillOperationStatus.AUDIT
                .getValue() == status && lock.contains("audit"));
    }
}
