/*
 * Opens related list pages from the operation-column links of a review activity and decides
 * whether those links show. checkPermAndShowView maps an operation key to a permission entity, a
 * bill form and a caption. It checks query permission, plus manager-item permission on
 * collaboration pages, then opens the list in a main tab. It reuses a page id remembered in the
 * custom params of the current view and of the app home view. setOpColVisible hides the process
 * and calibration links for activities not yet started. isHideBtnByPagePerm reports a link as
 * hidden only when the user lacks query permission and the base app parameter enabling that is on.
 */
package kd.tdc.oatr.formplugin.web.formservice;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityQueryService;
import kd.tdc.oatr.common.constants.enums.ActivityStatusEnum;
import kd.tdc.oatr.common.utils.PermItemName;
import kd.tdc.oatr.common.utils.ReviewPermUtils;
import kd.tdc.oatr.formplugin.web.common.ManagerItemUtil;
import kd.tdc.tdcs.bussiness.infrastructure.client.org.IBizOrgUnitService;

/**
 * <p>
 * 文件描述：<br>
 *     评估活动编辑插件服务类
 * </p>
 */
public class ReviewActivityFormService {
    private static final Log LOGGER = LogFactory.getLog(ReviewActivityFormService.class);

    /** 评估活动操作列中打开页面的操作标识 */
    public static final List<String> opColumnList = Lists.newArrayList(
            "openreviewgroup",
            "openreviewprocess",
            "opencalibratesession");


    /**
     * 检查权限并显示视图
     *
     * @param opKey  操作键
     * @param activityId 活动ID
     * @param entityId  实体ID
     * @param formPlugin 表单插件
     *
     */
    public void checkPermAndShowView(String opKey, Object activityId, String entityId, AbstractFormPlugin formPlugin) {
        ReviewActivityQueryService activityQueryService = new ReviewActivityQueryService();
        IFormView view = formPlugin.getView();

        // Keys outside opColumnList return before any lookup, so the switch below never leaves the
        // ids empty.
        if(!opColumnList.contains(opKey)){
            return;
        }

        String billFormId = "";  // 打开列表的编号
        String checkPermFormId = ""; // 权限编码
        String caption = "";   // 列表展示名称

        // Group and process both open the oatr_reviewobject bill but check different permissions.
        // The group permission depends on whether the page is the collaboration activity.
        switch (opKey) {
            case "openreviewgroup":
                boolean isColPage = "oatr_colreviewactivity".equals(entityId);
                if (isColPage) {
                    checkPermFormId =  "oatr_colreviewgroup";
                } else {
                    checkPermFormId =  "oatr_reviewgroup";
                }
                billFormId = "oatr_reviewobject";
                // Each caption keeps a %s that is filled with the activity name later.
                caption = ResManager.loadKDString("%s-盘点对象及分组",
                        "ReviewActivityFormService_0",
                        "tdc-oatr-formplugin");
                break;
            case "openreviewprocess":
                checkPermFormId = "oatr_reviewobject";
                billFormId = "oatr_reviewobject";
                caption = ResManager.loadKDString("%s-盘点过程",
                        "ReviewActivityFormService_1",
                        "tdc-oatr-formplugin");
                break;
            case "opencalibratesession":
                checkPermFormId = "oatr_calibratesession";
                billFormId = "oatr_calibratesession";
                caption = ResManager.loadKDString("%s-校准会",
                        "ReviewActivityFormService_2",
                        "tdc-oatr-formplugin");
                break;
            default:
                // nothing to do
        }
        ReviewPermUtils permUtils = ReviewPermUtils.getInstance();
        // 查询权限
        boolean hasQueryPerm = permUtils.hasPerm(checkPermFormId);
        // The entity's display name goes into the no-permission tip.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(checkPermFormId);
        if(!hasQueryPerm) {
            String noPermTip = permUtils.getNoPermTip(dataEntityType.getDisplayName().toString(), PermItemName.QUERY.getName());
            view.showErrorNotification(noPermTip);
            return;
        }

        boolean isColPage = "oatr_colreviewactivity".equals(entityId);
        // On collaboration pages, manager-item permission is checked as well; a failure stops
        // here.
        if (!checkCollaboratorPerm(activityId, isColPage,view)) {
            return;
        }

        ListShowParameter showParameter = new ListShowParameter();

        // 缓存已打开页面的pageId，重复打开时复用同一页面
        String pageType = "oatr_reviewactivity";
        if(isColPage){
            pageType = "oatr_colreviewactivity";
        }
        // The key combines page type, operation key and activity id. For example,
        // "oatr_reviewactivity" + "openreviewgroup" + "1001" gives
        // "oatr_reviewactivityopenreviewgroup1001", so each activity and link keeps its own tab.
        String paramKey = pageType + opKey + activityId;
        String openedPageId = (String) view.getFormShowParameter().getCustomParam(paramKey);
        // 当前视图无缓存时，从应用首页视图获取
        IFormView appHomeView = getAppHomeView(view);
        // The current view is checked first; the app home view is the fallback.
        if(HRStringUtils.isEmpty(openedPageId) && appHomeView != null){
            openedPageId = (String) appHomeView.getFormShowParameter().getCustomParam(paramKey);
        }
        // A known page id makes showForm target the already open tab. Otherwise the new
        // parameter's page id is stored in both views, and their show parameters are cached so it
        // persists.
        if(!HRStringUtils.isEmpty(openedPageId)){
            showParameter.setPageId(openedPageId);
        }else{
            view.getFormShowParameter().setCustomParam(paramKey, showParameter.getPageId());
            view.cacheFormShowParameter();
            if(appHomeView != null){
                appHomeView.getFormShowParameter().setCustomParam(paramKey, showParameter.getPageId());
                appHomeView.cacheFormShowParameter();
            }
        }

        // If the activity can't be found, nothing opens, although the page id was already stored.
        DynamicObject activity = activityQueryService.getReviewActivity(activityId);
        if (activity == null) {
            return;
        }
        String actityName = HRDyObjectPropUtil.getName(activity);
        caption = String.format(caption, actityName);
        showParameter.setCaption(caption);

        // 所用列表模型不同，传入的表单ID也不同
        if (HRStringUtils.equals("oatr_reviewgroup", checkPermFormId) ||
                HRStringUtils.equals("oatr_colreviewgroup", checkPermFormId)) {
            // Group lists use the object tree list, process uses the template tree list, and
            // calibration uses the plain list.
            showParameter.setFormId("oatr_reviewobjecttreelist");
        } else if(HRStringUtils.equals("oatr_reviewobject", checkPermFormId)){
            showParameter.setFormId("bos_templatetreelist");
        }else {
            showParameter.setFormId("bos_list");
        }
        showParameter.setBillFormId(billFormId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Passes the activity id, a collaboration flag of "1" or "0", the permission form id and
        // the activity's creating org to the opened list.
        showParameter.setCustomParam("activityId", activityId);
        showParameter.setCustomParam("collaboration_flag", isColPage ? "1" : "0");
        showParameter.setCustomParam("openKey", checkPermFormId);
        showParameter.setCustomParam("createorg", activity.getLong("createorg.id"));
        // 设置有权限
        showParameter.setHasRight(true);
        view.showForm(showParameter);
    }

    /**
     * Looks from the parent view up through at most five more ancestors for a view whose form id
     * contains "apphome", and returns null if none is found.
     */
    private IFormView getAppHomeView(IFormView view) {
        // 获取父视图
        IFormView parentView = view.getParentView();
        // 定义最大层数限制（5层）
        int maxLevel = 5;
        // 从当前视图开始向上遍历父视图
        while (maxLevel > 0 && parentView != null && !parentView.getFormShowParameter().getFormId().contains("apphome")) {
            parentView = parentView.getParentView();
            maxLevel--;
        }
        // 检查最终找到的父视图是否为应用首页
        if (parentView != null && parentView.getFormShowParameter().getFormId().contains("apphome")) {
            return parentView;
        }
        // 未找到应用首页或父视图为空，返回null
        return null;
    }

    /**
     * 根据评估活动状态设置操作栏可见性
     *
     * <li>未开始: 隐藏校准会、盘点过程
     * <li>其他状态: 不做处理
     */
    public void setOpColVisible(DynamicObject rowData, List<OperationColItem> operationColItems){
        for (OperationColItem operationColItem: operationColItems){
            // 根据评估活动状态设置操作栏的字段显隐
            String activityStatus = rowData.getString("activitystatus");
            // Only a not-started activity hides anything here; other states leave items unchanged,
            // and this method never makes an item visible.
            if (HRStringUtils.equals(ActivityStatusEnum.WAIT_START.getCode(), activityStatus)){
                String operationKey = operationColItem.getOperationKey();
                // Keys are compared case-insensitively.
                if ("opencalibratesession".equalsIgnoreCase(operationKey) ||
                        "openreviewprocess".equalsIgnoreCase(operationKey)){
                    operationColItem.setVisible(false);
                }
            }
        }
    }

    public boolean isHideBtnByPagePerm(String operationKey) {
        boolean noPermHideBtn = false;
        // Group always checks oatr_reviewgroup here, regardless of collaboration. Unknown keys
        // give false.
        switch (operationKey) {
            case "openreviewgroup":
                noPermHideBtn = isNoPermHideBtn("oatr_reviewgroup");
                break;
            case "openreviewprocess":
                noPermHideBtn = isNoPermHideBtn("oatr_reviewobject");
                break;
            case "opencalibratesession":
                noPermHideBtn = isNoPermHideBtn("oatr_calibratesession");
                break;
            default:
                    // nothing to do
        }
        LOGGER.info("ReviewActivityFormService#operationKey:{}, noPermHideBtn:{}", operationKey, noPermHideBtn);
        return noPermHideBtn;
    }

    public boolean isNoPermHideBtn(String pageKey){
        boolean hasQueryPerm = ReviewPermUtils.getInstance().hasPerm(pageKey);
        LOGGER.info("ReviewActivityFormService#pageKey:{}, hasQueryPerm:{}", pageKey, hasQueryPerm);
        // The switch is a base app parameter read from cache for the root org; a null value counts
        // as off.
        String appId = AppMetadataCache.getAppInfo("base").getId();
        AppParam appParam = new AppParam(appId, "15",
                IBizOrgUnitService.getInstance().getRootOrgId(), 0L);
        Boolean paramNoPermBtnHide = (Boolean) SystemParamServiceHelper.loadAppParameterFromCache(appParam,
                "enable_nopermbtnhide");
        LOGGER.info("ReviewActivityFormService#paramNoPermBtnHide:{}", paramNoPermBtnHide);
        // A link is hidden only when both conditions hold: no query permission and the parameter
        // is on.
        return !hasQueryPerm && null != paramNoPermBtnHide && paramNoPermBtnHide;
    }

    /**
     * 协同页面下按管理项检查当前用户权限
     *
     * @param activityIdObj 评估活动ID
     * @param isColPage     是否协同页面
     * @param view 表单界面
     * @return 是否可继续操作
     */
    private boolean checkCollaboratorPerm(Object activityIdObj, boolean isColPage,IFormView view) {
        // 仅协同页面进行校验
        if(!isColPage){
            // Non-collaboration pages always pass.
            return true;
        }
        // On failure, an OK-only confirm asks the user to refresh, and the caller stops.
        if (!ManagerItemUtil.checkPermByManagerItem(null, activityIdObj)) {
            view.showConfirm(
                    ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", "ReviewActivityFormService_3", "tdc-oatr-formplugin"),
                    MessageBoxOptions.OK);
            return false;
        }
        return true;
    }

}
