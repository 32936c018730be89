/*
 * Reacts on the activity edit form when its activity template is chosen, cleared or refreshed. A
 * change to the template field opens a confirmation and caches the new and old template ids in the
 * page cache. The confirmation callback then does one of three things: it copies the template's
 * settings, dimensions and evaluator scope into the model, resets them, or writes the old template
 * back. Writing back sets a page-cache flag to "false" so the property change it causes is ignored
 * once rather than opening another confirmation. afterBindData sets editability from the activity
 * status and allow-adjust value. Talent-map data follows each confirmed change through the
 * "mapinteract" operation.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Vector;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.oatr.bussiness.application.service.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.baseconfig.service.EvaluationSchemeQueryService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 测评活动-编辑界面
 */
public final class ReviewActTplChangeEdit extends HRDataBaseEdit implements ReviewActivityDetailCommon, ReviewActivityFilterGridCommon {
    /**
     * 刷新最新模板点击回调，此标识请与视图保持一致
     */
    public static final String REFRESH_TMP_VECTOR = "refreshtmp_vectorap";
    /**
     * 模版变更确认框回调标识
     */
    private static final String TPLCHANGE = "tplchange";
    /**
     * 模版清除确认框回调标识
     */
    private static final String TPLCLEAN = "tplclean";

    /**
     * 是否刷新模板确认框回调标识
     */
    private static final String TPLREFRESH = "tplrefresh";
    /**
     * 缓存当前选择的模版
     */
    private static final String CACHEKEY_ACTIVITY_TEMPLATE_NEWVALUE = "activity_template_newvalue";
    /**
     * Previous template id as a string, or null when none was set; written together with the new
     * id in propertyChanged and read back on Cancel to put the field back.
     */
    private static final String CACHEKEY_ACTIVITY_TEMPLATE_OLDVALUE = "activity_template_oldvalue";

    /**
     * 标识当前模板改变是否该触发propertyChanged
     */
    private static final String CACHEKEY_IS_ACTTPL_PROPERTYCHANGED = "is_acttpl_propertychanged";
    /**
     * 测评模板仓库
     */
    private static final HRBaseServiceHelper REVIEWACTIVITYTPL_REPOSITORY = new HRBaseServiceHelper("oatr_reacttpl");

    /**
     * 视图模型数据改变：选择的活动模版
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        if (HRStringUtils.equals(propName, "activitytemplate")) {
            //控制模板下拉改变是否该触发变更确认框
            if(HRStringUtils.equals(this.getPageCache().get(CACHEKEY_IS_ACTTPL_PROPERTYCHANGED),"false")){
                this.getPageCache().put(CACHEKEY_IS_ACTTPL_PROPERTYCHANGED,"true");
                return;
            }
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            // A cleared template asks about wiping the configuration; the listener id is the same
            // literal as TPLCLEAN, so confirmCallBack routes it to the clean handlers.
            if(null == newValue){
                this.getView().showConfirm(ResManager.loadKDString("清空活动模板后，将清空当前配置信息，确定要继续吗？", "ReviewActTplChangeEdit_0",
                        "tdc-oatr-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("tplclean"));
                // Ids are cached as strings: the new one is parsed later for the scope refresh,
                // the old one is written back into the field on Cancel.
                this.getPageCache().put(CACHEKEY_ACTIVITY_TEMPLATE_NEWVALUE,null);
                this.getPageCache().put(CACHEKEY_ACTIVITY_TEMPLATE_OLDVALUE,((DynamicObject) oldValue).getString("id"));
            }else{
                String msg = "";
                // The message depends on whether a template was set before: a first selection says
                // configuration will be overwritten, a switch says it will be replaced.
                if(null == oldValue) {
                    msg = ResManager.loadKDString("选择活动模板后，将覆盖当前配置信息，确定要继续吗？",
                            "ReviewActTplChangeEdit_1", "tdc-oatr-formplugin", new Object[0]);
                }else {
                    msg = ResManager.loadKDString("切换活动模板后，将覆盖配置信息，确定要继续吗？",
                            "ReviewActTplChangeEdit_2", "tdc-oatr-formplugin", new Object[0]);
                }
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(TPLCHANGE));
                this.getPageCache().put(CACHEKEY_ACTIVITY_TEMPLATE_NEWVALUE,((DynamicObject) newValue).getString("id"));
                this.getPageCache().put(CACHEKEY_ACTIVITY_TEMPLATE_OLDVALUE,oldValue == null?null:((DynamicObject) oldValue).getString("id"));
            }
        }
    }

    /**
     * Dispatches confirmations by callback id. Clean and change each run two handlers in order:
     * the form update first, then the talent-map operation, and each acts only on Yes (Cancel is
     * handled in the first). Refresh does all its work in tplRefreshConfirmCallBackYes, so the
     * last block skips it and, for every other Yes, refreshes the evaluator scope from the cached
     * new id.
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if(TPLCLEAN.equals(callBackId)){
            tplCleanConfirmCallBack(messageBoxClosedEvent);

            cleanTalentMapConfig(messageBoxClosedEvent);
        }
        if(TPLCHANGE.equals(callBackId)){
            tplChangeConfirmCallBack(messageBoxClosedEvent);

            updateTalentMapConfig(messageBoxClosedEvent);
        }
        if(TPLREFRESH.equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
            tplRefreshConfirmCallBackYes();
        }
        if(!TPLREFRESH.equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
            //更新评估人范围范围人员范围按钮和范围类型
            String newValue = this.getPageCache().get(CACHEKEY_ACTIVITY_TEMPLATE_NEWVALUE);
            long activityTemplateId;
            // An empty cached id, as after clearing the template, becomes 0, which the scope
            // refresh treats as no template and resets to defaults.
            if(StringUtils.isEmpty(newValue)){
                activityTemplateId = 0L;
            }else {
                activityTemplateId = Long.parseLong(newValue);
            }


            refreshReviewPersonScopeFilterByActivityTemplate(activityTemplateId);
        }
    }

    /**
     * Sets editability once data is bound. In waiting-to-start status, the dimension config
     * buttons show and dimensions and comprehensive evaluation are editable only when allowadjust
     * is empty or "1". In any other status the template, comprehensive evaluation and dimensions
     * are locked and the buttons hidden.
     */
    @Override
    public void afterBindData(final EventObject e) {
        // 若活动状态不为待开始，则综合评价范围、评价依据、评估人范围分组置灰
        String activityStatus = this.getModel().getDataEntity().getString("activitystatus");
        boolean isWaitStart = HRStringUtils.equals(ActivityStatusEnum.WAIT_START.getCode(), activityStatus);
        String allowAdjustVal = (String) this.getModel().getValue("allowadjust");
        // 默认允许调整状态为 允许调整
        boolean allowAdjust = HRStringUtils.isEmpty(allowAdjustVal) || HRStringUtils.equals(allowAdjustVal, "1");
        if(isWaitStart){
            this.getView().setVisible(allowAdjust, "evabtnflex", "config");
            this.getView().setEnable(allowAdjust, "dimesionentry", "comprehensiveeval");
        }else{
            this.getView().setEnable(false, "activitytemplate", "comprehensiveeval", "dimesionentry");
            this.getView().setVisible(false, "evabtnflex", "config");
        }

        // 若活动模板为空，则审核方式、申请层级、模板输出标签隐藏和可编辑；否则展示且不可编辑（只读）
        IDataModel model = this.getModel();
        // Whatever the status, review type and apply hierarchy are editable only with no template,
        // and the template output label shows only when one is set.
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObject actTemp = dataEntity.getDynamicObject("activitytemplate");
        getView().setEnable(actTemp == null, "reviewtype","applyhierarchy");
        getView().setVisible(actTemp != null,"tplout_label");
    }

    /**
     * Handles the refresh-template vector, whose listener is added in registerListener. In VIEW
     * status the click does nothing; otherwise a confirmation with callback TPLREFRESH is shown.
     */
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if(source instanceof Vector){
            String key = ((Vector) source).getKey();
            if(HRStringUtils.equals(REFRESH_TMP_VECTOR,key)){
                BillShowParameter formShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
                OperationStatus status = formShowParameter.getStatus();
                if(OperationStatus.VIEW == status){
                    return;
                }
                this.getView().showConfirm(ResManager.loadKDString("获取最新活动模板后，将覆盖当前配置信息，并且将清空盘点过程列表中的校准结果列，确定要继续吗？","ReviewActTplChangeEdit_3",
                    "tdc-oatr-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(TPLREFRESH));
            }
        }
    }

    /**
     * 刷新模板点击确认回调
     */
    private void tplRefreshConfirmCallBackYes(){
        //将当前选择的模版重新表查，填充到视图
        String templateId = this.getModel().getDataEntity().getString("activitytemplate.id");
        this.tplChangeConfirmCallBackYes(templateId);

        // 隐藏获取最新模板按钮
        this.getView().setVisible(false,REFRESH_TMP_VECTOR);
        // The scope refresh is done here because the generic Yes block in confirmCallBack skips
        // TPLREFRESH.
        refreshReviewPersonScopeFilterByActivityTemplate(Long.parseLong(templateId));

        //活动模板变更，刷新人才地图数据
        updateTemplateTalentMap();
    }

    /**
     * 根据活动模板刷新评估人范围及其控制级别，模板为空时恢复默认
     */
    private void refreshReviewPersonScopeFilterByActivityTemplate(long activityTemplateId){
        // 0 means no template: the filter is cleared, the grid re-enabled, and the control-level
        // value and its label cleared.
        if(activityTemplateId == 0){
            //清空评估人范围
            this.setFilterGridCondition(this.getView(),null);
            //评估人范围恢复默认可编辑
            this.getView().setEnable(true, getFilterGridControlKey());
            //清空评估人范围控制级别配置
            this.getModel().setValue("personscopectlstg",null);
            //隐藏评估人范围控制级别
            this.setPersonScopeCtlStgLabelValue(this.getView(),null);
            return;
        }
        //查询评估人范围和评估人范围控制级别配置
        ReviewActivityApplicationService service = new ReviewActivityApplicationService();
        DynamicObject activityTemplate = service.getReviewActivityTemplate(activityTemplateId);
        // Control level "1" locks the evaluator-scope grid; any other value, null included, leaves
        // it editable. For example, ctlStg "1" gives setEnable(false, "reviewperscopefilter").
        String ctlStg = activityTemplate.getString("personscopectlstg");
        this.getModel().setValue("personscopectlstg",ctlStg);
        this.getModel().setValue("contentchangetime",activityTemplate.get("contentchangetime"));
        this.getView().setEnable(!"1".equals(ctlStg),getFilterGridControlKey());
        // The template's perscopefilter_tag string is passed as-is as the filter grid condition.
        String filterStr = activityTemplate.getString("perscopefilter_tag");
        this.setFilterGridCondition(this.getView(), filterStr);
        this.setPersonScopeCtlStgLabelValue(this.getView(),ctlStg);
    }

    /**
     * 清除配置信息确认
     */
    private void tplCleanConfirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        // On Yes, clears everything a template would have filled: comprehensive evaluation goes
        // back to "1,2,3,4" and the other values to null. The fields are re-enabled, dimension
        // config is shown, dimension rows are deleted, and the refresh button and selectstatus are
        // hidden.
        if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
            this.getView().setVisible(false,REFRESH_TMP_VECTOR);
            this.getModel().setValue("reviewtype",null);
            this.getModel().setValue("comprehensiveeval","1,2,3,4");
            this.getModel().setValue("questionnaireconfig",null);
            this.getModel().setValue("applyhierarchy",null);
            this.getModel().setValue("allowadjust",null);
            this.getView().setEnable(true, "reviewtype","applyhierarchy","comprehensiveeval","dimesionentry");
            this.getView().setVisible(false,"tplout_label","selectstatus");// 答题进度隐藏！！
            this.getView().setVisible(true, "evabtnflex", "config");//维度配置展示
            //维度列表置空
            this.getModel().deleteEntryData("dimesionentry");
        }
        if(MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())){
            // The flag is set to "false" before setValue so the propertyChanged caused by writing
            // the old id back returns early. The old id string is written straight into the
            // template field.
            String oldValue = this.getPageCache().get(CACHEKEY_ACTIVITY_TEMPLATE_OLDVALUE);
            this.getPageCache().put(CACHEKEY_IS_ACTTPL_PROPERTYCHANGED,"false");
            this.getModel().setValue("activitytemplate",oldValue);
        }
    }
    /**
     * 模版变更确认
     */
    private void tplChangeConfirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
            // The id cached by propertyChanged, which is never empty on this path since only a
            // non-null template leads here.
            String newValue = this.getPageCache().get(CACHEKEY_ACTIVITY_TEMPLATE_NEWVALUE);
            this.tplChangeConfirmCallBackYes(newValue);
            this.getView().setVisible(true, "tplout_label", "selectstatus");
        }
        if(MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())){
            //取消时使用之前缓存的值
            String oldValue = this.getPageCache().get(CACHEKEY_ACTIVITY_TEMPLATE_OLDVALUE);
            this.getPageCache().put(CACHEKEY_IS_ACTTPL_PROPERTYCHANGED,"false");
            this.getModel().setValue("activitytemplate",oldValue);
        }
    }

    /**
     * 模版变更确认->Yes，注意此处也是重新获取模版时的回调方法
     */
    private void tplChangeConfirmCallBackYes(String templateId){
        // Fills the model from the stored template whose id is templateId, for both switching and
        // refreshing; templateId must parse as a long.
        EvaluationSchemeQueryService evaluationSchemeQueryService = new EvaluationSchemeQueryService();
        //查询模板并填充到视图模型
        DynamicObject template = REVIEWACTIVITYTPL_REPOSITORY.queryOne(
                "allowadjust,reviewtype,applyhierarchy,comprehensiveeval,questionnaireconfig,questionnaireconfig_tag,dimesionentry.reviewdimension,dimesionentry.evaluationscheme",
                    new QFilter[]{
                            new QFilter("id", "=", Long.parseLong(templateId))
        });
        //审核方式依据模板中的配置带出，且仅做展示UI不可修改
        String allowAdjustVal = template.getString("allowadjust");
        // As in afterBindData, an empty value or "1" allows adjusting dimensions and comprehensive
        // evaluation.
        boolean allowAdjust = HRStringUtils.isEmpty(allowAdjustVal) || HRStringUtils.equals(allowAdjustVal, "1");
        this.getView().setEnable(false, "reviewtype","applyhierarchy");
        this.getView().setEnable(allowAdjust, "comprehensiveeval","dimesionentry");
        this.getView().setVisible(allowAdjust, "evabtnflex", "config");

        this.getModel().setValue("allowadjust",template.get("allowadjust"));
        this.getModel().setValue("reviewtype",template.get("reviewtype"));
        this.getModel().setValue("comprehensiveeval",template.get("comprehensiveeval"));
        this.getModel().setValue("questionnaireconfig",template.get("questionnaireconfig"));
        this.getModel().setValue("questionnaireconfig_tag",template.get("questionnaireconfig_tag"));

        // 当前活动模版申请层级与选择的活动模版申请层级设置只有在不一致的时候进行
        boolean change = true;
        DynamicObjectCollection applyhierarchy = this.getModel().getDataEntity(true).getDynamicObjectCollection("applyhierarchy");
        DynamicObjectCollection applyhierarchyTpl = template.getDynamicObjectCollection("applyhierarchy");
        Set<Long> baseTplIds = applyhierarchyTpl.stream().map(applyTpl -> applyTpl.getLong("fbasedataid.id")).collect(Collectors.toSet());
        // Apply hierarchy is overwritten only when the two differ: with equal counts and every
        // current id found in the template's set, the activity's value is kept. Example: current
        // {5,7}, template {7,5} keeps it; current {5,7}, template {5,8} overwrites, since 7 is
        // missing; current {5}, template {5,8} overwrites because the counts differ.
        if(applyhierarchy.size() == applyhierarchyTpl.size()){//当前活动，模板中申请层级数量一致，且当前活动的层级id都存在于模板中，则无需重新设置申请层级
            change = false;
            for (DynamicObject apply : applyhierarchy) {
                if(!baseTplIds.contains(apply.getLong("fbasedataid.id"))){
                    change = true;
                    break;
                }
            }
        }
        if(change){
            this.getModel().setValue("applyhierarchy",template.get("applyhierarchy"));
        }

        //评价维度参数设置
        DynamicObjectCollection entryEntityTpl = template.getDynamicObjectCollection("dimesionentry");
        List<Long> tplDimIdList = entryEntityTpl.stream().map(tpl -> tpl.getLong("reviewdimension.id")).collect(Collectors.toList());
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("dimesionentry");

        //为空也需要删除数据在测评活动中设置的参数
        if(HRCollUtil.isEmpty(tplDimIdList)){
            this.getModel().deleteEntryData("dimesionentry");
            this.getView().updateView("dimesionentry");
            return;
        }

        // Rows are rebuilt from scratch, one per template dimension, each taking its dimension and
        // evaluation scheme and starting with selectstatus "0".
        this.getModel().deleteEntryData("dimesionentry");
            for (DynamicObject tplDimObj : entryEntityTpl) {
                //数据加载
                DynamicObject actDimObj = entryEntity.addNew();
                actDimObj.set("reviewdimension", tplDimObj.get("reviewdimension"));
                //评价依据
                DynamicObject evaluationScheme = tplDimObj.getDynamicObject("evaluationscheme");
                actDimObj.set("evaluationscheme", evaluationScheme);
                if (null != evaluationScheme) {
                    long schemeId = evaluationScheme.getLong("id");
                    // For a row with a scheme, the scheme is queried by id and each returned
                    // object's "entryentity.evaluationitem.id" becomes one dimevaluation row.
                    DynamicObject[] evaluationSchemeObjs = evaluationSchemeQueryService.listEvaluationSchemes(Collections.singletonList(schemeId));
                    List<Long> evaluationIds = Arrays.stream(evaluationSchemeObjs)
                        .map(scheme -> scheme.getLong("entryentity.evaluationitem.id"))
                        .collect(Collectors.toList());
                    //新增评价依据条目
                    DynamicObjectCollection dimEvaluation = actDimObj.getDynamicObjectCollection("dimevaluation");
                    for (Long evaluationId : evaluationIds) {
                        DynamicObject evalObj = dimEvaluation.addNew();
                        evalObj.set("fbasedataid_id", evaluationId);
                    }
                }
                //维度选择状态
                actDimObj.set("selectstatus", "0");
            }
            DynamicObjectCollection entryEntityNew = this.getModel().getDataEntity(true).getDynamicObjectCollection("dimesionentry");
            // Rows are ordered by dimension number as strings, so "D10" sorts before "D2". The
            // sorted list is written back by index into the same collection before the view is
            // refreshed.
            Comparator<DynamicObject> numberCompare = Comparator.comparing(entry -> entry.getString("reviewdimension.number"), Comparator.naturalOrder());
            List<DynamicObject> collect = entryEntityNew.stream().sorted(numberCompare).collect(Collectors.toList());
            for (int i = 0; i < collect.size(); i++) {
                entryEntityNew.set(i, collect.get(i));
            }
            this.getView().updateView("dimesionentry");
    }

    /**
     * Adds the click listener for the refresh vector; without it click() never receives
     * REFRESH_TMP_VECTOR.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Vector refreshTmpVectorap = this.getControl(REFRESH_TMP_VECTOR);
        refreshTmpVectorap.addClickListener(this);
    }

    /**
     * Key of the evaluator-scope filter grid, used here when enabling or locking it.
     */
    @Override
    public String getFilterGridControlKey() {
        return "reviewperscopefilter";
    }

    /**
     * 确认清空活动模板后，删除人才地图数据
     */
    private void cleanTalentMapConfig(final MessageBoxClosedEvent messageBoxClosedEvent) {
        // On Yes, runs "mapinteract" with interactAction "cleanTalentMapData"; on Cancel this does
        // nothing, since tplCleanConfirmCallBack has already restored the template.
        if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
            OperateOption option = OperateOption.create();
            option.setVariableValue("interactAction", "cleanTalentMapData");
            this.getView().invokeOperation("mapinteract", option);
        }
    }

    private void updateTalentMapConfig(final MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only Yes updates talent-map data; the refresh path calls updateTemplateTalentMap
        // directly because its callback has already checked Yes.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            updateTemplateTalentMap();
        }
    }

    /**
     * 刷新人才地图数据
     */
    private void updateTemplateTalentMap() {
        // Same operation as the clean, with action "updateTemplateTalentMapData"; both callers run
        // it only after the model has been filled from the template.
        OperateOption option = OperateOption.create();
        option.setVariableValue("interactAction", "updateTemplateTalentMapData");
        this.getView().invokeOperation("mapinteract", option);
    }
}
