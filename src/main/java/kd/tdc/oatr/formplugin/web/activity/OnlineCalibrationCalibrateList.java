/*
 * Builds and drives the calibration card view of an online calibration list. It gathers an
 * OnlineCalibrationInfo from the calibration session, the review activity, the review objects and
 * the talent map config, turns it into JSON and pushes it to the custom control customcontrolap,
 * then answers that control's custom events. The page cache is the shared state: personCardInfoMap
 * and gridPersonIdMap are rebuilt on every load, and tempCalibrationInfo holds Base64-serialized
 * unsaved moves while auto-save is off. beforeBindData must settle pageStatus first, because
 * isEditable and every reply payload read it. A card move runs customEvent, then the interact
 * operation, then validation in afterDoOperation, and finally calibrateSuccess, which either
 * buffers the move or writes it to the database in a transaction.
 */
package kd.tdc.oatr.formplugin.web.activity;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.AutoReleaseLock;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sdk.tdc.oatr.business.extpoint.onlinecalibrate.IOnlineCalibrationMapExtPlugin;
import kd.sdk.tdc.oatr.business.extpoint.onlinecalibrate.IValidateOnlineCalibrationExtPlugin;
import kd.sdk.tdc.oatr.business.extpoint.onlinecalibrate.ModifyCalibrationMapDataEventArgs;
import kd.sdk.tdc.oatr.business.extpoint.onlinecalibrate.ValidateCalibrationPersonEventArgs;
import kd.tdc.oatr.bussiness.application.batchconfirm.activity.OnlineCalibrationFormService;
import kd.tdc.oatr.bussiness.application.service.OnlineCalibrationApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.CalibrateSessionQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.OnlineCalibrationQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.RecommendToPoolService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.ToEchelonQueryService;
import kd.tdc.oatr.bussiness.domain.baseconfig.service.ReviewTalentMapQueryService;
import kd.tdc.oatr.common.bo.gridtemplate.GridBlockInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.CalibrateBoardInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.CalibrateBoardItemInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.CalibratePath;
import kd.tdc.oatr.common.bo.onlinecalibration.CalibratePathHis;
import kd.tdc.oatr.common.bo.onlinecalibration.CalibratePerson;
import kd.tdc.oatr.common.bo.onlinecalibration.EchelonInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.GridCardInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.GridPersonInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.OnlineCalibrationInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonCardComprehensiveEval;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonCardDimension;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonCardEvalResult;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonCardInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.PersonInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.RecommendEchelonInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.RecommendTalentPoolInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.ShowCustomIcon;
import kd.tdc.oatr.common.bo.onlinecalibration.TalentMapInfo;
import kd.tdc.oatr.common.bo.onlinecalibration.TalentPoolInfo;
import kd.tdc.oatr.common.bo.talentmap.MapBlockRatioInfo;
import kd.tdc.oatr.common.bo.talentmap.TalentMapConfigInfo;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;
import kd.tdc.oatr.common.enums.ComprehensiveEvalEnum;
import kd.tdc.oatr.common.utils.PermItemName;
import kd.tdc.oatr.common.utils.ReviewPermUtils;
import kd.tdc.oatr.formplugin.web.helper.OnlineCalibrationHelper;

import org.apache.commons.lang.StringUtils;

/**
 * @desc:在线校准标准表单插件--校准
 */
public final class OnlineCalibrationCalibrateList extends HRDataBaseList {
    private static final Log LOG = LogFactory.getLog(OnlineCalibrationCalibrateList.class);
    // 操作：校准
    private static final String OP_INTERACT = "interact";
    // 操作：查询
    private static final String OP_DO_FILTER = "dofilter";
    // 操作：重置
    private static final String OP_RESET_FILTER = "resetfilter";
    // 操作：权限检查
    private static final String OP_VIEW_FOR_PERM = "viewforperm";
    // 操作：暂存
    private static final String OP_TEMP_SAVE = "tempsave";

    // 操作参数：事件名称
    private static final String OPTION_PARAM_EVENT_NAME = "eventName";
    // 操作参数：事件参数
    private static final String OPTION_PARAM_EVENT_DATA = "eventData";

    // 自定义事件: 触发人员卡片信息数据
    private static final String EVENT_NAME_GET_PERSON_CARD_INFO = "getPersonCardInfo";
    // 自定义事件: 触发宫格卡片信息数据
    private static final String EVENT_NAME_GET_GRID_CARD_INFO = "getGridCardInfo";
    // 自定义事件: 查看人才地图
    private static final String EVENT_NAME_SHOW_TALENT_MAP = "showTalentMap";
    // 自定义事件：校准人员位置
    private static final String EVENT_NAME_UPDATE_PERSON_CARD = "updatePersonCard";
    // 自定义事件：推荐到人才池
    private static final String EVENT_NAME_RECOMMEND_TALENT_POOL = "recommendTalentPool";
    // 自定义事件：推荐到继任梯队
    private static final String EVENT_NAME_RECOMMEND_ECHELON = "recommendEchelon";
    // 自定义事件：加载筛选框内容
    private static final String EVENT_NAME_LOAD_FILTER_CONTENT = "loadFilterContent";

    // 自定义事件：人员介绍会查看
    private static final String EVENT_NAME_LOAD_MEETING_CONTENT = "loadMeetingContent";
    // 自定义事件：权限检查
    private static final String EVENT_NAME_CHECK_VIEW_PERM = "checkViewPerm";
    // 自定义事件：打开盘点进度
    private static final String EVENT_NAME_OPEN_INVENTORY_PROCESS = "openInventoryProcess";
    // 缓存key：人员id
    private static final String CACHE_EMP_ID_OF_CALIBRATION = "empIdOfCalibration";

    /**
     * Callback id of the "discard changes and refresh" confirm. beforeDoOperation raises that
     * confirm and confirmCallBack matches on this id.
     */
    private static final String CONFIRM_REFRESH = "confirmrefresh";

    /**
     * Callback id of the "exit without saving" confirm. The page cache key "confirmclose" used in
     * beforeClosed is a separate string literal that happens to have the same text.
     */
    private static final String CONFIRM_CLOSE = "confirmclose";

    private static final String OP_CALIBRATE = "calibrate";

    /**
     * Decides whether this page opens in edit or view mode and records the answer as the
     * pageStatus custom parameter. When validateCalibrate reports errors, the page is view-only.
     * When it passes and the parent is the online calibration detail form, the method tries to
     * take a strict mutex on that session for the calibrate operation, so only one opener gets
     * edit mode. At the end the show parameter is cached so that pageStatus and the one-time
     * message flag survive into later requests.
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        OnlineCalibrationFormService onlineCalibrationFormService = new OnlineCalibrationFormService();
        IFormView formView = this.getView();
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        // 前置成功标准校验
        List<String> validateResults = onlineCalibrationFormService.validateCalibrate(this);
        // An empty result list means the pre-check passed, and only then is the page a candidate
        // for edit mode. Any error skips the lock attempt and forces view mode below.
        if (CollectionUtils.isEmpty(validateResults)) {
            IFormView parentView = formView.getParentView();
            // Without the detail form as parent there is no session to lock. The early return also
            // skips cacheFormShowParameter, so pageStatus keeps whatever value the opener passed
            // in.
            if (parentView == null || !HRStringUtils.equals(parentView.getEntityId(),
                "oatr_onlinecaldetail")) {
                return;
            }
            String calSessionId = (String)formShowParameter.getCustomParam("calSessionId");
            // The lock is keyed by the detail entity number, the session id and the operation key
            // "calibrate". Two users opening the same session therefore compete for one lock, and
            // sessions with different ids do not block each other.
            MutexLockInfo lockInfo = new MutexLockInfo();
            lockInfo.setEntityNumber("oatr_onlinecaldetail");
            lockInfo.setDataObjId(calSessionId);
            lockInfo.setOperationKey("calibrate");
            lockInfo.setStrict(true);
            StringBuilder msg = new StringBuilder();
            // The lock is requested against the parent detail view. When it fails, msg receives
            // the text to show the user.
            boolean require = MutexHelper.require(parentView, lockInfo, msg);
            if (!require) {
                // The isShowedMutexMsg flag is written into the show parameter, which is cached
                // below. Later rebinds of the same page then see it and do not repeat the "locked
                // by someone else" message.
                String isShowedMutexMsg =
                    (String)formShowParameter.getCustomParam("isShowedMutexMsg");
                if (HRStringUtils.isEmpty(isShowedMutexMsg)) {
                    formView.showMessage(msg.toString());
                    formShowParameter.setCustomParam("isShowedMutexMsg", "true");
                }
                formShowParameter.setCustomParam("pageStatus", "view");
            } else {
                // The acquired lock is registered with AutoReleaseLock under the same data id,
                // entity number and operation key. This plugin has no explicit release call, so
                // this registration is the only place the lock is handed on.
                AutoReleaseLock.create().register(lockInfo.getDataObjId(),
                    lockInfo.getEntityNumber(), lockInfo.getOperationKey());
                formShowParameter.setCustomParam("pageStatus", "edit");
            }

        } else {
            formShowParameter.setCustomParam("pageStatus", "view");
        }

        // Persisting the show parameter is what lets pageStatus reach later requests. isEditable,
        // getCustomEventParams, beforeClosed and the save handlers all read it from there.
        formView.cacheFormShowParameter();
    }

    /**
     * Rebuilds the grid only when the page cache says the card view is active and the bind event
     * comes from the bill list. Every list refresh therefore redraws the grid from the rows that
     * billlistap currently holds.
     */
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // 判断是否为卡片视图
        IPageCache pageCache = this.getPageCache();
        String currentView = pageCache.get("currentView");
        if (HRStringUtils.equals(currentView, "cardview") && evt.getSource() instanceof BillList) {
            this.initOnlineCalibrationView();
        }
    }

    /**
     * Protects unsaved moves from a plain refresh. When tempCalibrationInfo is not empty and the
     * page is editable, the refresh is cancelled and a confirm is shown. confirmCallBack clears
     * the buffer and re-invokes refresh, and on that second pass the buffer is empty, so this
     * branch is skipped. In view mode the buffer is dropped silently and the refresh goes ahead.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        String tempCalInfo = this.getPageCache().get("tempCalibrationInfo");
        if (StringUtils.equals(operateKey, "refresh") && HRStringUtils.isNotEmpty(tempCalInfo)) {
            if (this.isEditable()) {
                this.getView().showConfirm(ResManager.loadKDString(
                    "检测到您有更改内容，是否不保存直接刷新？\r\n若不保存，将丢失这些更改。",
                    "OnlineCalibrationCalibrateList_10", "tdc-oatr-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_REFRESH));
                // Cancelling here is required. If the refresh ran, afterBindData would rebuild the
                // grid while the confirm is still open.
                args.setCancel(true);
            } else {
                // Every discard path in this class clears the two recommendation init flags
                // together with the pending moves, so the next load starts from the stored data.
                this.getPageCache().put("tempCalibrationInfo", null);
                this.getPageCache().put("isInitRecTalentPoolMap", null);
                this.getPageCache().put("isInitRecEchelonMap", null);
            }
        }
    }

    /**
     * Runs after platform operations and picks its work from the operate key together with the
     * event name and data. customEvent places that name and data in OperateOption variables before
     * it invokes the operation. The interact branch validates a single card move. The other
     * branches run only when the operation succeeded: permission acknowledgement, list filtering,
     * filter reset and saving the buffered moves.
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OnlineCalibrationFormService onlineCalibrationFormService =
            new OnlineCalibrationFormService();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        FormOperate operate = (FormOperate)afterDoOperationEventArgs.getSource();
        OperateOption option = operate.getOption();
        // Both variables default to an empty string. Operations started from the toolbar rather
        // than from customEvent therefore fall through the interact branch.
        String eventName = option.getVariableValue(OPTION_PARAM_EVENT_NAME, "");
        String eventArgString = option.getVariableValue(OPTION_PARAM_EVENT_DATA, "");
        IFormView formView = this.getView();
        // 校准
        if (HRStringUtils.equals(operateKey, OP_INTERACT)
            && HRStringUtils.equals(eventName, EVENT_NAME_UPDATE_PERSON_CARD)) {
            if (HRStringUtils.isEmpty(eventArgString)) {
                return;
            }
            boolean isPass = true;
            // 全量校验
            List<String> errorMsg = onlineCalibrationFormService.validateCalibrate(this);
            if (!errorMsg.isEmpty()) {
                onlineCalibrationFormService.showCalibrateErrorMsg(errorMsg,
                    ResManager.loadKDString("校准", "OnlineCalibrationCalibrateList_9",
                        "tdc-oatr-formplugin", new Object[0]),
                    this);
                this.getPageCache().put("tempCalibrationInfo", null);
                this.getPageCache().put("isInitRecTalentPoolMap", null);
                this.getPageCache().put("isInitRecEchelonMap", null);
                isPass = false;
            }

            PersonCardInfo personCardInfo =
                (PersonCardInfo)SerializationUtils.fromJsonString(eventArgString,
                    PersonCardInfo.class);

            // The cached card fills in the fields the front-end payload lacks. This requires the
            // moved person to be present in personCardInfoMap from the last grid load.
            Map<String, PersonCardInfo> personCardInfoMapFormCache =
                OnlineCalibrationHelper.getPersonCardInfoMapFormCache(this.getPageCache());
            String personId = personCardInfo.getPersonId();
            PersonCardInfo personCardInfoCache = personCardInfoMapFormCache.get(personId);
            // 这里只添加标识在线校准id和单人校准时，前端未添加的字段
            personCardInfo.setOnlineCalibrationId(personCardInfoCache.getOnlineCalibrationId());
            personCardInfo.setCustomNumber(personCardInfoCache.getCustomNumber());
            personCardInfo.setTalentPools(personCardInfoCache.getTalentPools());
            personCardInfo.setEchelonInfos(personCardInfoCache.getEchelonInfos());
            // 记录修改的人，进行校验
            Map<String, PersonCardInfo> personCardInfoMap =
                Maps.newHashMapWithExpectedSize(1);
            personCardInfoMap.put(personId, personCardInfo);
            Map<String, String> msgOfPersonMap =
                onlineCalibrationFormService.validateCalibratePerson(personCardInfoMap, this);
            // Extension validators run only when the built-in check found no problem. Their
            // message is stored under the same person id, so the check below treats both sources
            // alike.
            extendValidateCalibratePerson(msgOfPersonMap, personId);
            // A person-level message is shown only if full validation passed. When both fail, the
            // user sees only the full-validation errors. setShowMessage(false) suppresses the
            // platform's own operation message.
            if (isPass && !CollectionUtils.isEmpty(msgOfPersonMap)) {
                afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
                String msg = msgOfPersonMap.get(personId);
                if (HRStringUtils.isNotEmpty(msg)) {
                    formView.showErrorNotification(msg);
                }
                isPass = false;
            }

            // The reply carries only the verification flag, inside the envelope built by
            // getCustomEventParams for updatePersonCard.
            CustomControl gridControl = formView.getControl("customcontrolap");
            HashMap<Object, Object> data = new HashMap<>(16);
            data.put("verification", isPass);
            Map<String, Object> mapData = this.getCustomEventParams(EVENT_NAME_UPDATE_PERSON_CARD);
            mapData.put("data", data);
            gridControl.setData(mapData);
            // On any failure the client is asked to call back with refreshData. That reloads
            // billlistap and, through afterBindData, redraws the grid from stored and buffered
            // data, which undoes the rejected move on screen.
            if (!isPass) {
                formView.addClientCallBack("refreshData");
                return;
            }

            // The move is applied only when validation passed and the interact operation itself
            // reported success.
            if (operationResult != null && operationResult.isSuccess()) {
                this.calibrateSuccess(personCardInfo);
            }
        }

        if (operationResult != null && operationResult.isSuccess()) {
            // viewforperm is invoked only to let the platform run its permission check. Reaching
            // here means it succeeded, so the reply for checkViewPerm carries null data as a plain
            // acknowledgement.
            if (HRStringUtils.equals(operateKey, OP_VIEW_FOR_PERM)
                && HRStringUtils.equals(eventName, EVENT_NAME_CHECK_VIEW_PERM)) {
                CustomControl gridControl = formView.getControl("customcontrolap");
                if (gridControl == null) {
                    return;
                }

                Map<String, Object> mapData = this.getCustomEventParams(EVENT_NAME_CHECK_VIEW_PERM);
                mapData.put("data", null);
                gridControl.setData(mapData);
            }
            // Reads the multi-select values from the filter subform and pushes them as client
            // query filters to billlistap. The refresh then rebinds, and the card view follows the
            // filtered rows.
            if (HRStringUtils.equals(operateKey, OP_DO_FILTER)) {
                List<QFilter> filters = this.getListQueryFilters(OP_DO_FILTER);
                BillList list = formView.getControl("billlistap");
                list.setClientQueryFilterParameter(new FilterParameter(filters, null));
                list.refresh();
            }
            // In reset mode getListQueryFilters clears the filter fields and returns an empty
            // list. Setting that empty list removes all client filters from the list.
            if (HRStringUtils.equals(operateKey, OP_RESET_FILTER)) {
                List<QFilter> filters = this.getListQueryFilters(OP_RESET_FILTER);
                BillList list = formView.getControl("billlistap");
                list.setClientQueryFilterParameter(new FilterParameter(filters, null));
                list.refresh();
            }
            // tempsave writes the buffered moves. With nothing buffered, it only confirms success
            // and refreshes the list.
            if (HRStringUtils.equals(operateKey, OP_TEMP_SAVE)) {
                String tempCalInfoStr = this.getPageCache().get("tempCalibrationInfo");
                String successMsg = ResManager.loadKDString("保存成功。", "OnlineCalibrationCalibrateList_8",
                    "tdc-oatr-formplugin", new Object[0]);
                if (HRStringUtils.isEmpty(tempCalInfoStr)) {
                    formView.showSuccessNotification(successMsg);
                    BillList list = formView.getControl("billlistap");
                    list.refresh();
                    return;
                }

                // The buffer holds a Java-serialized map from person id to PersonCardInfo,
                // Base64-encoded by calibrateSuccess.
                Map<String, PersonCardInfo> tempCalInfoMap =
                    (Map<String, PersonCardInfo>)SerializationUtils
                        .deSerializeFromBase64(tempCalInfoStr);
                if (CollectionUtils.isEmpty(tempCalInfoMap)) {
                    formView.showSuccessNotification(successMsg);
                    BillList list = formView.getControl("billlistap");
                    list.refresh();
                    return;
                }

                // 全量校验
                List<String> wholeMsgList = onlineCalibrationFormService.validateCalibrate(this);

                // When full validation fails, the buffered moves are thrown away and a refresh is
                // invoked, so the grid goes back to the stored positions.
                if (!CollectionUtils.isEmpty(wholeMsgList)) {
                    afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
                    onlineCalibrationFormService.showCalibrateErrorMsg(wholeMsgList,
                        ResManager.loadKDString("保存", "OnlineCalibrationCalibrateList_11",
                            "tdc-oatr-formplugin", new Object[0]),
                        this);
                    this.getPageCache().put("tempCalibrationInfo", null);
                    this.getPageCache().put("isInitRecTalentPoolMap", null);
                    this.getPageCache().put("isInitRecEchelonMap", null);
                    formView.invokeOperation("refresh");
                    return;
                }

                // Per-person validation runs first, then updateCalibrationInfo receives the whole
                // buffer. The messages decide only whether the validation result or the success
                // notice is shown.
                Map<String, String> msgOfPersonMap =
                    onlineCalibrationFormService.validateCalibratePerson(tempCalInfoMap, this);
                onlineCalibrationFormService.updateCalibrationInfo(tempCalInfoMap, this);
                if (!CollectionUtils.isEmpty(msgOfPersonMap)) {
                    afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
                    onlineCalibrationFormService.showValidateResult(msgOfPersonMap, this);
                } else {
                    formView.showSuccessNotification(successMsg);
                }

                // The buffer and the init flags are cleared only after the write. Then the list
                // refresh redraws the grid and the adjustment count label is recomputed from the
                // cache.
                this.getPageCache().put("tempCalibrationInfo", null);
                this.getPageCache().put("isInitRecTalentPoolMap", null);
                this.getPageCache().put("isInitRecEchelonMap", null);
                BillList list = formView.getControl("billlistap");
                list.refresh();
                this.updateAdjustNumLabel();
            }
        }
    }

    /**
     * Lets registered IValidateOnlineCalibrationExtPlugin implementations veto a single-person
     * move. It does nothing when the built-in validator already produced messages. The activity
     * and session ids come from the show parameters and the person id comes from the card. All
     * three are parsed as long, so a non-numeric value throws NumberFormatException. A plugin's
     * non-empty validate result is written into msgOfPersonMap, which the caller then treats as a
     * failure.
     */
    private void extendValidateCalibratePerson(Map<String, String> msgOfPersonMap, String personIdStr) {
        if (!CollectionUtils.isEmpty(msgOfPersonMap)) {
            return;
        }
        Object activityIdObj = getView().getFormShowParameter().getCustomParam("activityId");
        Object sessionIdObj = getView().getFormShowParameter().getCustomParam("calSessionId");
        if (activityIdObj == null || sessionIdObj == null) {
            // Missing ids are only logged. The map stays empty, so the move counts as passed.
            LOG.error("OnlineCalibrationCalibrateList.extendValidateCalibratePerson: param is error, activityIdObj={}, sessionIdObj={}", activityIdObj, sessionIdObj);
            return;
        }
        long calSessionId = Long.parseLong(sessionIdObj.toString());
        long activityId = Long.parseLong(activityIdObj.toString());
        long personId = Long.parseLong(personIdStr);
        HRPluginProxy<IValidateOnlineCalibrationExtPlugin> pluginProxy =
            HRPlugInProxyFactory.create(null, IValidateOnlineCalibrationExtPlugin.class, "kd.sdk.tdc.oatr.business.extpoint.onlinecalibrate.IValidateOnlineCalibrationExtPlugin",
                null);
        // callReplaceIfPresent runs the callback against the registered extension. The null return
        // is not used because the result travels through msgOfPersonMap.
        pluginProxy.callReplaceIfPresent(extPlugin -> {
            IValidateOnlineCalibrationExtPlugin plugin = extPlugin;
            if (plugin != null) {
                ValidateCalibrationPersonEventArgs eventArgs =
                    new ValidateCalibrationPersonEventArgs(activityId, calSessionId, personId);
                plugin.onValidateCalibrationPerson(eventArgs);
                String validateMsgResult = eventArgs.getValidateResult();
                if (HRStringUtils.isNotEmpty(validateMsgResult)) {
                    msgOfPersonMap.put(personIdStr, validateMsgResult);
                }
            }
            return null;
        });
    }

    /**
     * Guards against closing with unsaved moves. When the page is editable, not yet confirmed and
     * the buffer is non-empty, the close is cancelled and a confirm with custom button texts is
     * shown. Choosing the Yes button leads confirmCallBack to set confirmclose to "1" and close
     * again, and that second pass takes the else branch. That branch also closes the parent detail
     * form, so both pages disappear together.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        String tempCalInfo = this.getPageCache().get("tempCalibrationInfo");
        String confirmClose = this.getPageCache().get("confirmclose");

        if (this.isEditable() && !StringUtils.equals(confirmClose, "1")
            && HRStringUtils.isNotEmpty(tempCalInfo)) {
            evt.setCancel(true);
            // The labels are keyed by MessageBoxResult values. Cancel becomes "back to edit" and
            // Yes becomes "exit directly", and confirmCallBack acts only on Yes.
            Map<Integer, String> btnNameMap = Maps.newHashMapWithExpectedSize(2);
            btnNameMap.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("返回编辑", "OnlineCalibrationCalibrateList_6",
                    "tdc-oatr-formplugin", new Object[0]));
            btnNameMap.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("直接退出", "OnlineCalibrationCalibrateList_7",
                    "tdc-oatr-formplugin", new Object[0]));
            this.getView().showConfirm(ResManager.loadKDString(
                "检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。",
                "OnlineCalibrationCalibrateList_12", "tdc-oatr-formplugin", new Object[0]), "",
                MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(CONFIRM_CLOSE), btnNameMap);
        } else {
            // When this page was opened from the detail form, closing it also closes that parent.
            // sendFormAction pushes the parent's pending close to the client within this request.
            if (this.getView().getFormShowParameter().getParentFormId()
                .equals("oatr_onlinecaldetail")) {
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    parentView.close();
                    this.getView().sendFormAction(this.getView().getParentView());
                }
            }
        }
    }

    /**
     * Completes the two confirms. A Yes on refresh discards the buffer and re-invokes refresh. A
     * Yes on close sets the page flag and closes again.
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals(callBackId, CONFIRM_REFRESH)
            && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.getPageCache().put("tempCalibrationInfo", null);
            this.getPageCache().put("isInitRecTalentPoolMap", null);
            this.getPageCache().put("isInitRecEchelonMap", null);
            this.getView().invokeOperation("refresh");
        }

        if (StringUtils.equals(callBackId, CONFIRM_CLOSE)
            && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // The "1" flag makes beforeClosed skip the unsaved-changes check when close runs the
            // second time.
            this.getPageCache().put("confirmclose", "1");
            this.getView().close();
        }
    }

    /**
     * Dispatches events sent by the custom control by event name, and silently ignores unknown
     * names. updatePersonCard and checkViewPerm are turned into platform operations (interact and
     * viewforperm), so their replies come from afterDoOperation. All other events are answered
     * directly by their handlers.
     */
    @Override
    public void customEvent(CustomEventArgs args) {
        super.customEvent(args);
        String eventName = args.getEventName();
        String eventArg = args.getEventArgs();
        switch (eventName) {
            case EVENT_NAME_GET_PERSON_CARD_INFO:
                this.handleGetPersonCardInfoEvent(eventArg);
                break;
            case EVENT_NAME_GET_GRID_CARD_INFO:
                this.handleGetGridCardInfoEvent(eventArg);
                break;
            case EVENT_NAME_SHOW_TALENT_MAP:
                this.handleShowTalentMapEvent();
                break;
            case EVENT_NAME_UPDATE_PERSON_CARD:
                this.handleUpdatePersonCardEvent(eventName, eventArg);
                break;
            case EVENT_NAME_LOAD_FILTER_CONTENT:
                this.showFilterFlexView();
                break;
            case EVENT_NAME_LOAD_MEETING_CONTENT:
                this.showMeetingFlexView();
                break;
            case EVENT_NAME_CHECK_VIEW_PERM: {
                // The event name and raw argument ride on the operation option. afterDoOperation
                // reads them back to decide how to reply.
                OperateOption option = OperateOption.create();
                option.setVariableValue(OPTION_PARAM_EVENT_NAME, eventName);
                option.setVariableValue(OPTION_PARAM_EVENT_DATA, eventArg);
                this.getView().invokeOperation(OP_VIEW_FOR_PERM, option);
                break;
            }
            case EVENT_NAME_RECOMMEND_TALENT_POOL: {
                // The argument is a JSON object, and its "id" value is passed to the helper that
                // opens the recommend page. Without the view permission an error notification is
                // shown and no page opens.
                Map<String, String> req = (Map)SerializationUtils.fromJsonString(eventArg, Map.class);
                boolean isHasViewPerm = ReviewPermUtils.getInstance().hasPerm("oatr_onlinecalibration", "4ETAB2JV1G2V");
                if (!isHasViewPerm) {
                    this.getView().showErrorNotification(
                        ReviewPermUtils.getInstance().getNoPermTip(ResManager.loadKDString("在线校准", "OnlineCalibrationCalibrateList_13",
                                "tdc-oatr-formplugin", new Object[0]),
                            ResManager.loadKDString("推荐至储备池（查看）", "OnlineCalibrationCalibrateList_14",
                                "tdc-oatr-formplugin", new Object[0])));
                    // Returning from inside the switch ends customEvent, which has the same effect
                    // here as break.
                    return;
                }
                OnlineCalibrationHelper.openRecommendTalentPoolPage(this, req.get("id"));
                break;
            }
            case EVENT_NAME_RECOMMEND_ECHELON: {
                // Same flow as the talent pool case, but it checks the echelon view permission and
                // opens the echelon recommend page.
                Map<String, String> request = (Map)SerializationUtils.fromJsonString(eventArg, Map.class);
                boolean isHasEchelonPerm = ReviewPermUtils.getInstance().hasPerm("oatr_onlinecalibration", "5QD7=UZP8DE/");
                if (!isHasEchelonPerm) {
                    this.getView().showErrorNotification(
                        ReviewPermUtils.getInstance().getNoPermTip(ResManager.loadKDString("在线校准", "OnlineCalibrationCalibrateList_13",
                                "tdc-oatr-formplugin", new Object[0]),
                            ResManager.loadKDString("推荐至继任梯队（查看）", "OnlineCalibrationCalibrateList_15",
                                "tdc-oatr-formplugin", new Object[0])));
                    return;
                }
                OnlineCalibrationHelper.openRecommendEchelonPage(this, request.get("id"));
                break;
            }
            case EVENT_NAME_OPEN_INVENTORY_PROCESS: {
                this.handleOpenInventoryProcessEvent();
                break;
            }
            case "getEvalDetail": {
                this.handleGetEvalDetailEvent(eventArg);
                break;
            }
            case "saveComprehensiveEval": {
                this.handleSaveComprehensiveEvalEvent(eventArg);
                break;
            }
            case "getComprehensiveEval": {
                this.handleGetComprehensiveEvalEvent(eventArg);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles callbacks the server itself queued with addClientCallBack. beginCalibrateAction
     * redraws the grid. refreshData reloads the list and then shows, once, any error text stored
     * under refreshDataShowErrorMsg; the key is removed after showing so the message does not
     * repeat on later refreshes.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent evt) {
        super.clientCallBack(evt);
        String name = evt.getName();
        if (HRStringUtils.equals(name, "beginCalibrateAction")) {
            this.initOnlineCalibrationView();
        }

        if (HRStringUtils.equals(name, "refreshData")) {
            BillList list = this.getView().getControl("billlistap");
            list.refresh();
            IPageCache pageCache = getPageCache();
            String errorMsg = pageCache.get("refreshDataShowErrorMsg");
            if (HRStringUtils.isNotEmpty(errorMsg)) {
                getView().showErrorNotification(errorMsg);
                pageCache.remove("refreshDataShowErrorMsg");
            }
        }
    }

    /**
     * Rebuilds the whole view model and pushes it to the custom control. Both steps run on every
     * list bind in card view and on beginCalibrateAction.
     */
    private void initOnlineCalibrationView() {
        OnlineCalibrationInfo onlineCalibrationInfo = this.getOnlineCalibrationInfo();
        this.loadOnlineCalibrationView(onlineCalibrationInfo);
    }

    /**
     * Chooses how to build the view model from the session status. A session waiting to start uses
     * the review objects' pre-calibration results and the activity's talent map config. A going or
     * ended session uses the stored calibration rows and the map config saved on the session.
     * Missing ids, a missing session or activity, or any other status are logged and yield null.
     */
    private OnlineCalibrationInfo getOnlineCalibrationInfo() {
        OnlineCalibrationQueryService onlineCalibrationQueryService =
            new OnlineCalibrationQueryService();
        CalibrateSessionQueryService calSessionQueryService = new CalibrateSessionQueryService();
        ReviewActivityQueryService activityQueryService = new ReviewActivityQueryService();
        Object activityIdObj = this.getView().getFormShowParameter().getCustomParam("activityId");
        Object sessionIdObj = this.getView().getFormShowParameter().getCustomParam("calSessionId");
        if (activityIdObj == null || sessionIdObj == null) {
            LOG.error(
                "OnlineCalibrationCalibrateList.getOnlineCalibrationInfo: param is error, activityIdObj={}, sessionIdObj={}",
                activityIdObj, sessionIdObj);
            return null;
        }
        Long calibrateSessionId = Long.valueOf(sessionIdObj.toString());
        Long activityId = Long.valueOf(activityIdObj.toString());
        DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(calibrateSessionId);
        DynamicObject reviewActivity = activityQueryService.getReviewActivity(activityId);
        if (calibrateSession == null || reviewActivity == null) {
            LOG.error(
                "OnlineCalibrationCalibrateList.getOnlineCalibrationInfo: "
                    + "query activity or calibrate session is error, calibrateSession={}, "
                    + "reviewActivity={}",
                HRDyObjectPropUtil.getId(calibrateSession),
                HRDyObjectPropUtil.getId(reviewActivity));
            return null;
        }

        // Only rows currently held by billlistap are shown, so list filters and paging also limit
        // the grid.
        List<Long> currentIds = this.getCurrentIdsFromList();
        DynamicObject[] onlineCalibrateData =
            onlineCalibrationQueryService.listOnlineCalibrationOriginalData(currentIds);
        // The person-to-calibration-id map is cached before branching, so it exists for both the
        // waiting and the going layouts.
        this.cachePersonIdToOnlineCalibrationId(onlineCalibrateData);
        String calibrateStatus = calibrateSession.getString("calibratestatus");
        if (HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.WAIT_START.getCode())) {
            return this.getWaitStartOnlineCalibrationInfo(calibrateSession, reviewActivity,
                onlineCalibrateData);
        }
        // 使用等值判断 calibrateStatus 是否等于 校准进行时或者校准结束状态
        if (HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.GOING.getCode())
            || HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.END.getCode())) {
            return this.getGoingOnlineCalibrationInfo(calibrateSession, onlineCalibrateData);
        }

        LOG.error(
            "OnlineCalibrationCalibrateList.getOnlineCalibrationInfo: "
                + "calibrate session status is error, calibrateSessionId={}, activityId={}",
            calibrateSessionId, activityId);
        return null;
    }

    /**
     * The view model goes through JSON and back into a Map, so the data map has the same plain
     * shape the front end receives. Extension plugins then edit maps and lists rather than
     * business objects, under the event name loadData.
     */
    private void loadOnlineCalibrationView(OnlineCalibrationInfo calibrationInfo) {
        CustomControl gridControl = this.getView().getControl("customcontrolap");
        if (gridControl == null) {
            return;
        }
        Map<String, Object> mapData = this.getCustomEventParams("loadData");
        // 序列化前端相同的对象
        String dataJsonStr = SerializationUtils.toJsonString(calibrationInfo);
        mapData.put("data", SerializationUtils.fromJsonString(dataJsonStr, Map.class));
        // 提供插件扩展
        extendPluginModifyMapData(mapData);
        gridControl.setData(mapData);
    }

    /**
     * Registered IOnlineCalibrationMapExtPlugin implementations get the payload map itself.
     * Whatever they change in place is what setData sends.
     */
    private void extendPluginModifyMapData(Map<String, Object> mapData) {
        HRPluginProxy<IOnlineCalibrationMapExtPlugin> pluginProxy = HRPlugInProxyFactory.create(null,
                IOnlineCalibrationMapExtPlugin.class, "kd.sdk.tdc.oatr.business.extpoint.onlinecalibrate.IOnlineCalibrationMapExtPlugin", null);
        pluginProxy.callReplaceIfPresent(extPlugin -> {
            IOnlineCalibrationMapExtPlugin plugin = extPlugin;
            if (plugin != null) {
                plugin.onModifyCalibrationMapData(new ModifyCalibrationMapDataEventArgs(mapData));
            }
            return null;
        });
    }

    // 缓存personId到onlineCalibrationId的映射关系
    private void cachePersonIdToOnlineCalibrationId(DynamicObject[] onlineCalibrateData) {
        Map<String, String> personIdToOnlineCalIdMap =
            Arrays.stream(onlineCalibrateData)
                .collect(Collectors.toMap(
                    onlineCalibrate -> String.valueOf(onlineCalibrate.getLong("employee.id")),
                    onlineCalibrate -> String.valueOf(onlineCalibrate.getLong("id")),
                    (v1, v2) -> v2));
        this.getPageCache().put("personIdToOnlineCalId",
            SerializationUtils.toJsonString(personIdToOnlineCalIdMap));
    }

    /**
     * Builds the view model before calibration starts. Grid positions come from each review
     * object's result before calibration, and nobody counts as calibrated yet. The method loads
     * the activity's talent map config, takes its first entry, and replaces the axis names with
     * the current dimension names. It then builds and caches person cards and fills the board, the
     * grid layout, the recommendation data, the unplaced tip and the meeting button flag. Any
     * missing map piece is logged and yields null.
     */
    private OnlineCalibrationInfo getWaitStartOnlineCalibrationInfo(DynamicObject calibrateSession, DynamicObject reviewActivity, DynamicObject[] onlineCalibrateData) {
        ReviewObjectQueryService reviewObjectQueryService = new ReviewObjectQueryService();
        ReviewTalentMapQueryService talentMapQueryService = new ReviewTalentMapQueryService();
        OnlineCalibrationApplicationService calibrationApplicationService =
            new OnlineCalibrationApplicationService();
        Object talentMapId = calibrateSession.get("talentmap");
        if (talentMapId == null || HRStringUtils.isEmpty(talentMapId.toString())) {
            LOG.error(
                "OnlineCalibrationCalibrateList.getWaitStartOnlineCalibrationInfo: talentMapId is null");
            return null;
        }
        Long activityId = HRDyObjectPropUtil.getId(reviewActivity);
        Long mapId = Long.valueOf(talentMapId.toString());
        DynamicObject talentMapConfig = talentMapQueryService.getOneTalentMapConfig(activityId, mapId);
        if (HRObjectUtils.isEmpty(talentMapConfig)) {
            LOG.error(
                "OnlineCalibrationCalibrateList.getWaitStartOnlineCalibrationInfo: talentMap of activity is null");
            return null;
        }
        DynamicObjectCollection talentMapEntry =
            talentMapConfig.getDynamicObjectCollection("talentmapentry");
        if (talentMapEntry.isEmpty()) {
            LOG.error(
                "OnlineCalibrationCalibrateList.getWaitStartOnlineCalibrationInfo: talentMapEntry is null");
            return null;
        }
        // Only the first entry of talentmapentry is used. Its JSON config, dimension names and
        // percarddim list drive the whole layout.
        DynamicObject talentMap = (DynamicObject)talentMapEntry.get(0);
        String mapConfigData = talentMap.getString("talentmapconfig_tag");
        if (HRStringUtils.isEmpty(mapConfigData)) {
            LOG.error(
                "OnlineCalibrationCalibrateList.getWaitStartOnlineCalibrationInfo: talentMap data is null");
            return null;
        }
        TalentMapConfigInfo talentMapConfigInfo =
            (TalentMapConfigInfo)SerializationUtils.fromJsonString(mapConfigData,
                TalentMapConfigInfo.class);
        String xAxisDimName = talentMap.getString("xaxisdim.name");
        String yAxisDimName = talentMap.getString("yaxisdim.name");
        // The config JSON's axis names are replaced with the names read from the dimension
        // records.
        talentMapConfigInfo.getxAxisInfo().setName(xAxisDimName);
        talentMapConfigInfo.getyAxisInfo().setName(yAxisDimName);
        List<Long> reviewObjIds =
            Arrays.stream(onlineCalibrateData)
                .map(onlineCalibrate -> onlineCalibrate.getLong("reviewobject.id"))
                .collect(Collectors.toList());
        DynamicObject[] reviewObjectData =
            reviewObjectQueryService.getReviewObjectData(reviewObjIds);

        // 是否必填校准原因
        String isRequireReason = calibrateSession.getString("calibratereason");
        // 在线校准参数-录入手段
        String reasonWriteWay = calibrateSession.getString("writeway");
        // Keyed by review object id. An empty value means that object has no result before
        // calibration, and such persons are counted as unplaced below.
        Map<Long, String> calibrateBeforeResultMap =
            calibrationApplicationService.getCalibrateResultBefore(reviewObjectData,
                String.valueOf(mapId));
        // 校准历史数据
        long sessionId = calibrateSession.getLong("id");
        Map<Long, List<Map<String, String>>> reviewObjectCalibrationHistory =
            calibrationApplicationService.queryCalibrationHistory(sessionId,
                talentMapId.toString(), reviewObjIds);
        OnlineCalibrationInfo onlineCalibrationInfo = new OnlineCalibrationInfo();
        onlineCalibrationInfo.setCalibrateSessionId(sessionId + "");
        IPageCache pageCache = this.getPageCache();
        List<Long> onlineCalibrationIds =
            Arrays.stream(onlineCalibrateData).map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());
        // If two calibration rows share a review object, the first row's id is kept, whereas
        // cachePersonIdToOnlineCalibrationId keeps the last.
        Map<Long, Long> reviewObjToOnlineCalIdMap =
            Arrays.stream(onlineCalibrateData)
                .collect(Collectors
                    .toMap(dy -> dy.getLong("reviewobject.id"),
                        dy -> dy.getLong("id"), (v1, v2) -> v1));
        Map<String, List<TalentPoolInfo>> talentPoolInfoMap = OnlineCalibrationHelper
            .getTalentPoolInfoMap(pageCache, onlineCalibrationIds, activityId,
                reviewObjToOnlineCalIdMap,
                calibrateSession.getString("calibratestatus"));
        Map<String, List<EchelonInfo>> echelonInfoMap =
            OnlineCalibrationHelper.getEchelonInfoMap(pageCache, onlineCalibrationIds);
        // This call also writes gridPersonIdMap and personCardInfoMap to the page cache.
        // setWaitTalentMapInfo below reads gridPersonIdMap back from the cache, so this call must
        // come first.
        Map<String, PersonCardInfo> personCardInfoMap =
            this.cacheWaitGridPersonCardInfo(onlineCalibrateData, talentMap, reviewObjectData,
                calibrateBeforeResultMap, reviewObjectCalibrationHistory, talentPoolInfoMap,
                echelonInfoMap);
        // The session stores "1" when a reason is required. Any other value, including null,
        // leaves the reason optional.
        onlineCalibrationInfo.setRequireReason(HRStringUtils.equals(isRequireReason, "1"));
        onlineCalibrationInfo.setMenu("card");
        // One hidden custom icon per grid block, numbered by block index as a string. With 9
        // blocks this gives sysGridNumber "0" to "8".
        List<ShowCustomIcon> showCustomIconList = new ArrayList<>(10);
        int size = talentMapConfigInfo.getGridData().getGridBlocks().size();
        for (int i = 0; i < size; i++) {
            ShowCustomIcon showCustomIcon = new ShowCustomIcon();
            showCustomIcon.setShowCustomIcon(false);
            showCustomIcon.setSysGridNumber(String.valueOf(i));
            showCustomIcon.setCustomIconPath("");
            showCustomIconList.add(showCustomIcon);
        }

        onlineCalibrationInfo.setShowCustomIcon(showCustomIconList);
        this.setWaitCalibrateBoardInfo(onlineCalibrationInfo, talentMapConfigInfo,
            calibrateBeforeResultMap);
        onlineCalibrationInfo.setCalibratedAscOrder(true);
        // Before start no one has moved, so the calibrated person list is always empty here.
        onlineCalibrationInfo.setCalibratedPerson(new CalibratePerson[0]);
        this.setWaitTalentMapInfo(onlineCalibrationInfo, talentMapConfigInfo, personCardInfoMap);
        //设置弹窗信息
        onlineCalibrationInfo.setShowPopup(HRStringUtils.equals(reasonWriteWay, "1"));
        // 设置是否可以推荐人才池 & 继任梯队
        String comprehensiveEval = reviewActivity.getString("comprehensiveeval");
        // Recommendation data is built only when the activity's comprehensive evaluation config
        // allows it and the user holds the view permission. It reads getTalentMapInfo, so
        // setWaitTalentMapInfo must already have run.
        boolean enableRecommendTalentPool =
            OnlineCalibrationHelper.isEnableRecommendTalentPool(comprehensiveEval);
        boolean isHasViewPerm = ReviewPermUtils.getInstance()
            .hasPerm("oatr_onlinecalibration", "4ETAB2JV1G2V");
        if (enableRecommendTalentPool && isHasViewPerm) {
            List<RecommendTalentPoolInfo> recommendTalentPoolInfos =
                OnlineCalibrationHelper.getRecommendTalentPoolInfos(pageCache,
                    onlineCalibrationInfo.getTalentMapInfo(), talentPoolInfoMap);
            onlineCalibrationInfo.setRecommendTalentPoolInfo(recommendTalentPoolInfos);
            onlineCalibrationInfo.setEnableRecommendTalentPool(true);
        }
        boolean enableRecommendEchelon =
            OnlineCalibrationHelper.isEnableRecommendEchelon(comprehensiveEval);
        boolean isHasEchelonViewPerm = ReviewPermUtils.getInstance().hasPerm("oatr_onlinecalibration", "5QD7=UZP8DE/");
        if (enableRecommendEchelon && isHasEchelonViewPerm) {
            List<RecommendEchelonInfo> recommendEchelonInfos =
                OnlineCalibrationHelper.getRecommendEchelonInfos(pageCache,
                    onlineCalibrationInfo.getTalentMapInfo(), echelonInfoMap);
            onlineCalibrationInfo.setRecommendEchelonInfo(recommendEchelonInfos);
            onlineCalibrationInfo.setEnableRecommendEchelon(true);
        }

        // 控制"推荐至人才池"/"推荐至继任梯队"按钮的显示
        setComprehensiveEvalShowFlags(onlineCalibrationInfo, activityId);

        // 为未填写盘点结果的员工设置未落位提示
        int unplacedCount = (int)calibrateBeforeResultMap.values().stream()
                .filter(HRStringUtils::isEmpty).count();
        // Counts review objects without a result before calibration. For example, if 3 of 20 have
        // an empty result, the tip is built from that format text with 3, and unplacedCount is set
        // to 3.
        if (unplacedCount > 0) {
            String tipText = MessageFormat.format(ResManager.loadKDString("{0}人未填写盘点结果，无落位", "OnlineCalibrationCalibrateList_17",
                "tdc-oatr-formplugin", new Object[0]), unplacedCount);
            onlineCalibrationInfo.setUnplacedTip(tipText);
            onlineCalibrationInfo.setUnplacedCount(unplacedCount);
        }

        // 是否展示"查看人员介绍会"按钮
        boolean enableCalibrationMeeting = OnlineCalibrationHelper.isEnableCalibrationMeeting();
        // The meeting button needs both the global switch and permission on the meeting entity.
        boolean isHasMeetingViewPerm = ReviewPermUtils.getInstance().hasPerm("oatr_calibrationmetting");
        onlineCalibrationInfo.setEnableCalibrationMeeting(enableCalibrationMeeting && isHasMeetingViewPerm);

        return onlineCalibrationInfo;
    }

    /**
     * Builds the view model for a going or ended session. The map config is the one stored on the
     * session, and positions come from each calibration row's result (or its before value), with
     * buffered unsaved moves laid over them. The activity id is read from the first row, so with
     * no rows it is null and the show flags are left unset. The order matters:
     * cacheGridPersonCardInfo writes the cache and rewrites rows, and setCalibrateBoardInfo,
     * setCalibratedPerson and setTalentMapInfo all depend on that result.
     */
    private OnlineCalibrationInfo getGoingOnlineCalibrationInfo(DynamicObject calibrateSession, DynamicObject[] onlineCalibrateData) {
        TalentMapConfigInfo talentMapConfigInfo =
            this.getTalentMapInfoData(HRDyObjectPropUtil.getId(calibrateSession));
        if (talentMapConfigInfo == null) {
            LOG.error(
                "OnlineCalibrationCalibrateList.getGoingOnlineCalibrationInfo: talent map is null");
            return null;
        }
        // 是否必填校准原因
        String isRequireReason = calibrateSession.getString("calibratereason");
        String reasonWriteWay = calibrateSession.getString("writeway");
        List<Long> onlineCalibrationIds =
            Arrays.stream(onlineCalibrateData).map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());
        IPageCache pageCache = this.getPageCache();
        // With no rows this is null. setComprehensiveEvalShowFlags then returns at once, and the
        // talent pool helper gets a null activity id.
        Long goingActivityId = onlineCalibrateData.length > 0
            ? Long.valueOf(onlineCalibrateData[0].getLong("reviewactivity.id")) : null;
        Map<Long, Long> goingReviewObjToOnlineCalIdMap =
                Arrays.stream(onlineCalibrateData)
                        .collect(Collectors.toMap(
                                dy -> dy.getLong("reviewobject.id"),
                                dy -> dy.getLong("id"), (v1, v2) -> v1));
        Map<String, List<TalentPoolInfo>> talentPoolInfoMap =
                OnlineCalibrationHelper.getTalentPoolInfoMap(pageCache, onlineCalibrationIds,
                        goingActivityId, goingReviewObjToOnlineCalIdMap, calibrateSession.getString("calibratestatus"));
        Map<String, List<EchelonInfo>> echelonInfoMap =
            OnlineCalibrationHelper.getEchelonInfoMap(pageCache, onlineCalibrationIds);
        // Besides building the cards, this call overwrites calibrateresult and calibratebefore on
        // rows that have a buffered move. The board, calibrated list and grid built below
        // therefore show the unsaved state.
        Map<String, PersonCardInfo> personCardInfoMap = this.cacheGridPersonCardInfo(
            talentMapConfigInfo, calibrateSession, onlineCalibrateData, talentPoolInfoMap,
            echelonInfoMap);
        OnlineCalibrationInfo onlineCalibrationInfo = new OnlineCalibrationInfo();
        onlineCalibrationInfo.setCalibrateSessionId(calibrateSession.getString("id"));
        onlineCalibrationInfo.setRequireReason(HRStringUtils.equals(isRequireReason, "1"));
        onlineCalibrationInfo.setMenu("card");
        List<ShowCustomIcon> showCustomIconList = new ArrayList<>(10);
        int size = talentMapConfigInfo.getGridData().getGridBlocks().size();
        for (int i = 0; i < size; i++) {
            ShowCustomIcon showCustomIcon = new ShowCustomIcon();
            showCustomIcon.setShowCustomIcon(false);
            showCustomIcon.setSysGridNumber(String.valueOf(i));
            showCustomIcon.setCustomIconPath("");
            showCustomIconList.add(showCustomIcon);
        }
        onlineCalibrationInfo.setShowCustomIcon(showCustomIconList);
        onlineCalibrationInfo.setCalibratedAscOrder(true);
        // The before ratio comes from the rows, and the after ratio and the denominator come from
        // the gridPersonIdMap just cached.
        this.setCalibrateBoardInfo(onlineCalibrationInfo, talentMapConfigInfo, onlineCalibrateData);
        this.setCalibratedPerson(onlineCalibrationInfo, onlineCalibrateData, personCardInfoMap);
        this.setTalentMapInfo(onlineCalibrationInfo, talentMapConfigInfo, onlineCalibrateData,
            personCardInfoMap);
        //设置弹窗信息
        onlineCalibrationInfo.setShowPopup(HRStringUtils.equals(reasonWriteWay,"1"));
        // 设置是否可以推荐人才池 & 继任梯队
        String comprehensiveEval = onlineCalibrateData.length > 0
            ? onlineCalibrateData[0].getString("reviewactivity.comprehensiveeval") : null;
        // comprehensiveEval comes from the first row's activity and is null when there are no
        // rows. The same config and permission checks as in the waiting layout then decide whether
        // recommendations are offered.
        boolean enableRecommendTalentPool =
            OnlineCalibrationHelper.isEnableRecommendTalentPool(comprehensiveEval);
        boolean isHasViewPerm = ReviewPermUtils.getInstance()
            .hasPerm("oatr_onlinecalibration", "4ETAB2JV1G2V");
        if (enableRecommendTalentPool && isHasViewPerm) {
            List<RecommendTalentPoolInfo> recommendTalentPoolInfos =
                OnlineCalibrationHelper.getRecommendTalentPoolInfos(pageCache,
                    onlineCalibrationInfo.getTalentMapInfo(), talentPoolInfoMap);
            onlineCalibrationInfo.setRecommendTalentPoolInfo(recommendTalentPoolInfos);
            onlineCalibrationInfo.setEnableRecommendTalentPool(true);
        }
        boolean enableRecommendEchelon =
            OnlineCalibrationHelper.isEnableRecommendEchelon(comprehensiveEval);
        boolean isHasEchelonViewPerm = ReviewPermUtils.getInstance().hasPerm("oatr_onlinecalibration", "5QD7=UZP8DE/");
        if (enableRecommendEchelon && isHasEchelonViewPerm) {
            List<RecommendEchelonInfo> recommendEchelonInfos =
                OnlineCalibrationHelper.getRecommendEchelonInfos(pageCache,
                    onlineCalibrationInfo.getTalentMapInfo(), echelonInfoMap);
            onlineCalibrationInfo.setRecommendEchelonInfo(recommendEchelonInfos);
            onlineCalibrationInfo.setEnableRecommendEchelon(true);
        }

        // 控制"推荐至人才池"/"推荐至继任梯队"按钮的显示
        setComprehensiveEvalShowFlags(onlineCalibrationInfo, goingActivityId);

        // 是否展示"查看人员介绍会"按钮
        boolean enableMeeting = OnlineCalibrationHelper.isEnableCalibrationMeeting();
        boolean isHasMeetingPerm = ReviewPermUtils.getInstance().hasPerm("oatr_calibrationmetting");
        onlineCalibrationInfo.setEnableCalibrationMeeting(enableMeeting && isHasMeetingPerm);

        return onlineCalibrationInfo;
    }

    /**
     * 处理单人位置校准事件
     *
     * @param eventArgString 事件参数
     */
    private void handleUpdatePersonCardEvent(String eventName, String eventArgString) {
        // An empty argument is ignored. Otherwise the move goes through the interact operation, so
        // the platform runs the operation first and afterDoOperation validates and applies the
        // move.
        if (HRStringUtils.isEmpty(eventArgString)) {
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue(OPTION_PARAM_EVENT_NAME, eventName);
        option.setVariableValue(OPTION_PARAM_EVENT_DATA, eventArgString);
        this.getView().invokeOperation(OP_INTERACT, option);
    }

    /**
     * 处理查看人才地图事件
     */
    private void handleShowTalentMapEvent() {
        // Opens the talent map preview as a modal form. Missing ids, activity or session all give
        // the same "data no longer exists, refresh" notification.
        CalibrateSessionQueryService calSessionQueryService = new CalibrateSessionQueryService();
        ReviewActivityQueryService activityQueryService = new ReviewActivityQueryService();
        Object sessionIdObj = this.getView().getFormShowParameter().getCustomParam("calSessionId");
        Object activityIdObj = this.getView().getFormShowParameter().getCustomParam("activityId");
        String msg = ResManager.loadKDString("数据已不存在，可能被其他人删除了，请刷新页面。",
            "OnlineCalibrationCalibrateList_16", "tdc-oatr-formplugin", new Object[0]);
        if (activityIdObj == null || sessionIdObj == null) {
            this.getView().showErrorNotification(msg);
            return;
        }

        DynamicObject reviewActivity =
            activityQueryService.getReviewActivity(Long.valueOf(activityIdObj.toString()));
        DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(Long.parseLong(sessionIdObj.toString()));
        if (reviewActivity == null || calibrateSession == null) {
            this.getView().showErrorNotification(msg);
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("oatr_previewtalentmap");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        // The preview form receives the session id under calibrateSessionId, not calSessionId,
        // together with the activity id, as the raw objects received here.
        formShowParameter.setCustomParam("calibrateSessionId", sessionIdObj);
        formShowParameter.setCustomParam("activityId", activityIdObj);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 处理打开盘点进度事件
     */
    private void handleOpenInventoryProcessEvent() {
        // Opens the activity progress list for people in the current list who have no result
        // before calibration. Any missing id, record or talent map, or an empty unplaced set,
        // makes it return without any message.
        ReviewActivityQueryService activityQueryService = new ReviewActivityQueryService();
        OnlineCalibrationApplicationService calibrationApplicationService =
            new OnlineCalibrationApplicationService();
        ReviewObjectQueryService reviewObjectQueryService = new ReviewObjectQueryService();
        CalibrateSessionQueryService calSessionQueryService = new CalibrateSessionQueryService();
        Object activityIdObj = this.getView().getFormShowParameter().getCustomParam("activityId");
        Object sessionIdObj = this.getView().getFormShowParameter().getCustomParam("calSessionId");
        if (activityIdObj == null || sessionIdObj == null) {
            return;
        }

        Long activityId = Long.valueOf(activityIdObj.toString());
        Long calibrateSessionId = Long.valueOf(sessionIdObj.toString());
        DynamicObject activity = activityQueryService.getReviewActivity(activityId);
        DynamicObject calibrateSession =
            calSessionQueryService.getCalibrateSession(calibrateSessionId);
        if (activity == null || calibrateSession == null) {
            return;
        }
        Object talentMapId = calibrateSession.get("talentmap");
        if (talentMapId == null || HRStringUtils.isEmpty(talentMapId.toString())) {
            return;
        }

        // 查询当前列表人员的盘点结果，找出未落位的盘点对象
        List<Long> currentIds = this.getCurrentIdsFromList();
        // Uses the same list rows and before-result lookup as the waiting layout, so the opened
        // page covers the same people who are counted in the unplaced tip.
        OnlineCalibrationQueryService onlineCalibrationQueryService =
            new OnlineCalibrationQueryService();
        DynamicObject[] onlineCalibrateData =
            onlineCalibrationQueryService.listOnlineCalibrationOriginalData(currentIds);
        List<Long> reviewObjIds =
            Arrays.stream(onlineCalibrateData)
                .map(onlineCalibrate -> onlineCalibrate.getLong("reviewobject.id"))
                .collect(Collectors.toList());
        DynamicObject[] reviewObjectData =
            reviewObjectQueryService.getReviewObjectData(reviewObjIds);
        Map<Long, String> calibrateBeforeResultMap =
            calibrationApplicationService.getCalibrateResultBefore(reviewObjectData,
                String.valueOf(talentMapId));
        // Keeps review object ids whose before result is empty. With results {101: "A-x", 102:
        // ""}, only 102 is passed on.
        List<Long> unplacedReviewObjIds = calibrateBeforeResultMap.entrySet().stream()
                .filter(entry -> HRStringUtils.isEmpty(entry.getValue()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        if (unplacedReviewObjIds.isEmpty()) {
            return;
        }

        // The id list is Java-serialized and Base64-encoded into the objectIds parameter of the
        // progress list, with activityId passed beside it.
        String objectIdsStr =
                SerializationUtils.serializeToBase64((Serializable)unplacedReviewObjIds);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("oatr_actprocesslist");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("activityId", activityId);
        showParameter.setCustomParam("objectIds", objectIdsStr);

        // When a parent exists, the new tab is opened from the parent view. sendFormAction then
        // pushes the parent's queued actions to the client in this request.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            this.getView().showForm(showParameter);
            return;
        }
        parentView.showForm(showParameter);
        this.getView().sendFormAction(parentView);
    }

    /**
     * 处理获取评估结果明细事件
     */
    private void handleGetEvalDetailEvent(String eventArgString) {
        // Loads the evaluation result detail of one person in the current activity and returns it
        // with the personId. An empty argument, personId or activity id gives no reply at all.
        if (HRStringUtils.isEmpty(eventArgString)) {
            return;
        }
        Map<String, String> params = (Map<String, String>) SerializationUtils.fromJsonString(eventArgString, Map.class);
        String personId = params.get("personId");
        if (HRStringUtils.isEmpty(personId)) {
            return;
        }

        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object activityIdObj = parameter.getCustomParam("activityId");
        if (activityIdObj == null) {
            return;
        }
        Long activityId = Long.valueOf(activityIdObj.toString());

        // 查询该人员的评估结果明细
        List<PersonCardEvalResult> fullResults = OnlineCalibrationHelper.queryEvalDetailByPerson(
            Long.valueOf(personId), activityId);

        Map<String, Object> mapData = this.getCustomEventParams("getEvalDetail");
        Map<String, Object> data = new java.util.HashMap<>(16);
        data.put("personId", personId);
        data.put("evalResults", fullResults);
        mapData.put("data", data);
        CustomControl gridControl = this.getView().getControl("customcontrolap");
        gridControl.setData(mapData);
    }

    /**
     * 处理获取综合评估信息事件
     */
    private void handleGetComprehensiveEvalEvent(String eventArgString) {
        // Returns the comprehensive evaluation of one person. The activity's comprehensiveeval
        // config decides which parts the helper builds. The person is resolved to a review object
        // of this activity, and when none exists the reply still goes out with comprehensiveEval
        // set to null.
        LOG.info("handleGetComprehensiveEvalEvent: eventArgString={}", eventArgString);
        if (HRStringUtils.isEmpty(eventArgString)) {
            return;
        }
        Map<String, String> params = (Map<String, String>) SerializationUtils.fromJsonString(eventArgString, Map.class);
        String personId = params.get("personId");
        if (HRStringUtils.isEmpty(personId)) {
            return;
        }

        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object activityIdObj = parameter.getCustomParam("activityId");
        if (activityIdObj == null) {
            return;
        }
        Long activityId = Long.valueOf(activityIdObj.toString());
        CustomControl gridControl = this.getView().getControl("customcontrolap");

        // Query comprehensiveeval config
        DynamicObject act = new ReviewActivityService().queryOne("comprehensiveeval", activityId);
        // A missing activity gives an empty config string rather than null to the helper.
        String comprehensiveEvalConfig = act != null ? act.getString("comprehensiveeval") : "";

        // Find the review object for this person
        ReviewObjectQueryService reviewObjectQueryService = new ReviewObjectQueryService();
        DynamicObject reviewObj = reviewObjectQueryService.getReviewObject("id", activityId, Long.valueOf(personId));
        PersonCardComprehensiveEval compEval = null;
        if (reviewObj != null) {
            Long reviewObjId = reviewObj.getLong("id");
            Map<Long, PersonCardComprehensiveEval> map = OnlineCalibrationHelper.buildComprehensiveEvalMap(
                java.util.Collections.singletonList(reviewObjId), comprehensiveEvalConfig);
            compEval = map.get(reviewObjId);
        }

        // Return to frontend
        Map<String, Object> mapData = this.getCustomEventParams("getComprehensiveEval");
        Map<String, Object> data = new java.util.HashMap<>(4);
        data.put("personId", personId);
        data.put("comprehensiveEval", compEval);
        mapData.put("data", data);
        gridControl.setData(mapData);
        LOG.info("handleGetComprehensiveEvalEvent: returned compEval={}", compEval != null);
    }

    /**
     * 根据活动的综合评估配置，设置"推荐至人才池"/"推荐至继任梯队"按钮的显示状态。
     *
     * @param onlineCalibrationInfo 待填充 {@code showRecommendPool}/{@code showRecommendEchelon} 两个字段的 DTO
     * @param activityId            评估活动 ID
     */
    private void setComprehensiveEvalShowFlags(OnlineCalibrationInfo onlineCalibrationInfo, Long activityId) {
        // Sets showRecommendPool and showRecommendEchelon by substring search of the activity's
        // comprehensiveeval config for the two enum values. Any occurrence anywhere in the string
        // counts. An empty config turns both flags off, and a null argument leaves both untouched.
        if (onlineCalibrationInfo == null || activityId == null) {
            return;
        }
        DynamicObject act = new ReviewActivityService().queryOne("comprehensiveeval", activityId);
        String comprehensiveEvalConfig = act != null ? act.getString("comprehensiveeval") : "";
        boolean hasPool = HRStringUtils.isNotEmpty(comprehensiveEvalConfig)
            && comprehensiveEvalConfig.contains(ComprehensiveEvalEnum.RECOMMEND_RESERVE.getValue());
        boolean hasEchelon = HRStringUtils.isNotEmpty(comprehensiveEvalConfig)
            && comprehensiveEvalConfig.contains(ComprehensiveEvalEnum.RECOMMEND_SUCCESSION.getValue());
        onlineCalibrationInfo.setShowRecommendPool(hasPool);
        onlineCalibrationInfo.setShowRecommendEchelon(hasEchelon);
    }

    /**
     * 处理保存综合评估信息事件
     * <p>
     * 将综合评估字段写入盘点对象并保存，同时更新缓存中对应人员的综合评估信息，最后回传前端结果。
     * </p>
     */
    private void handleSaveComprehensiveEvalEvent(String eventArgString) {
        // Saves the five comprehensive evaluation texts of one person to the review object and
        // mirrors them into the cached card. Every failure after parsing is still answered through
        // sendSaveCompEvalResp with success=false and a message. A field missing from the JSON
        // arrives as null and is written as null, which clears that column.
        LOG.info("handleSaveComprehensiveEvalEvent: eventArgString={}", eventArgString);
        if (HRStringUtils.isEmpty(eventArgString)) {
            LOG.warn("handleSaveComprehensiveEvalEvent: eventArgString empty, skip");
            return;
        }
        Map<String, String> params = (Map<String, String>) SerializationUtils.fromJsonString(eventArgString, Map.class);
        String personId = params.get("personId");
        if (HRStringUtils.isEmpty(personId)) {
            LOG.warn("handleSaveComprehensiveEvalEvent: personId empty, skip");
            return;
        }

        // 获取综合评估字段
        String strength = params.get("strength");
        String weakness = params.get("weakness");
        String developDirection = params.get("developDirection");
        String otherDevelopDirection = params.get("otherDevelopDirection");
        String developPlan = params.get("developPlan");

        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object activityIdObj = parameter.getCustomParam("activityId");
        if (activityIdObj == null) {
            LOG.warn("handleSaveComprehensiveEvalEvent: activityId empty, skip");
            return;
        }
        Long activityId = Long.valueOf(activityIdObj.toString());

        // 查找 reviewObject
        ReviewObjectQueryService reviewObjectQueryService = new ReviewObjectQueryService();
        DynamicObject reviewObj = reviewObjectQueryService.getReviewObject("id", activityId, Long.valueOf(personId));
        CustomControl gridControl = this.getView().getControl("customcontrolap");
        // The edit-mode check comes after the review object lookup, so a read-only page still
        // costs one query before it is refused.
        if (!this.isEditable()) {
            LOG.warn("handleSaveComprehensiveEvalEvent: page not editable, activityId={}, personId={}", activityId, personId);
            sendSaveCompEvalResp(gridControl, false, personId, null, "当前页面不可编辑");
            return;
        }
        if (reviewObj == null) {
            LOG.warn("handleSaveComprehensiveEvalEvent: reviewObj null, activityId={}, personId={}", activityId, personId);
            sendSaveCompEvalResp(gridControl, false, personId, null, "找不到盘点对象");
            return;
        }
        Long reviewObjId = reviewObj.getLong("id");
        LOG.info("handleSaveComprehensiveEvalEvent: reviewObjId={}", reviewObjId);

        // 读取 reviewobject 当前字段
        HRBaseServiceHelper helper = new HRBaseServiceHelper("oatr_reviewobject");
        // The review object is reloaded with just its id and the five evaluation columns, and that
        // is the object handed to saveOne.
        DynamicObject reviewObjEntity = helper.queryOne(
            "id,advantage,disadvantage,devdirection,otherdirection,devplanexp",
            reviewObjId);
        if (reviewObjEntity == null) {
            LOG.warn("handleSaveComprehensiveEvalEvent: reviewObjEntity null, reviewObjId={}", reviewObjId);
            sendSaveCompEvalResp(gridControl, false, personId, null, "找不到盘点对象");
            return;
        }

        // 一次性写入全部 5 个综合评估字段
        reviewObjEntity.set("advantage", strength);
        reviewObjEntity.set("disadvantage", weakness);
        reviewObjEntity.set("devdirection", developDirection);
        reviewObjEntity.set("otherdirection", otherDevelopDirection);
        reviewObjEntity.set("devplanexp", developPlan);
        // A save failure is reported with the exception message appended. The cache is left as it
        // was, so the screen and the database stay in step.
        try {
            helper.saveOne(reviewObjEntity);
            LOG.info("handleSaveComprehensiveEvalEvent: saved successfully, reviewObjId={}", reviewObjId);
        } catch (Exception ex) {
            LOG.error("handleSaveComprehensiveEvalEvent: save failed", ex);
            sendSaveCompEvalResp(gridControl, false, personId, null, "保存失败：" + ex.getMessage());
            return;
        }

        // Update cached PersonCardInfo by person id
        IPageCache pageCache = this.getPageCache();
        // The cache is updated only if the person has a card. Otherwise the reply has success=true
        // but no comprehensiveEval key.
        Map<String, PersonCardInfo> cardMap = OnlineCalibrationHelper.getPersonCardInfoMapFormCache(pageCache);
        PersonCardInfo cardInfo = cardMap.get(personId);
        PersonCardComprehensiveEval respCompEval = null;
        if (cardInfo != null) {
            PersonCardComprehensiveEval compEval = cardInfo.getComprehensiveEval();
            if (compEval == null) {
                compEval = new PersonCardComprehensiveEval();
                cardInfo.setComprehensiveEval(compEval);
            }
            // Always update all fields so the cache stays consistent with DB
            compEval.setStrength(strength);
            compEval.setWeakness(weakness);
            compEval.setDevelopDirection(developDirection);
            compEval.setOtherDevelopDirection(otherDevelopDirection);
            compEval.setDevelopPlan(developPlan);
            // The whole card map is written back as JSON, because the cache stores it as one
            // string.
            pageCache.put("personCardInfoMap", SerializationUtils.toJsonString(cardMap));
            respCompEval = compEval;
        }

        // 回传前端结果
        sendSaveCompEvalResp(gridControl, true, personId, respCompEval, null);
    }

    /**
     * Sends the save result under the saveComprehensiveEval event name. The evaluation and message
     * keys are added only when they are present, so the front end can test for them.
     */
    private void sendSaveCompEvalResp(CustomControl gridControl, boolean success,
                                      String personId, PersonCardComprehensiveEval compEval, String message) {
        Map<String, Object> mapData = this.getCustomEventParams("saveComprehensiveEval");
        Map<String, Object> data = new java.util.HashMap<>(4);
        data.put("success", success);
        data.put("personId", personId);
        if (compEval != null) {
            data.put("comprehensiveEval", compEval);
        }
        if (HRStringUtils.isNotEmpty(message)) {
            data.put("message", message);
        }
        mapData.put("data", data);
        gridControl.setData(mapData);
    }

    /**
     * 处理获取宫格卡片信息事件
     *
     * @param eventArgString 事件参数
     */
    private void handleGetGridCardInfoEvent(String eventArgString) {
        // Answers a click on a grid block. The "number" argument is the block's custom number. It
        // looks up the person ids of that block in the cached gridPersonIdMap and returns their
        // cached cards in the same order. An empty argument, an empty cache or an empty block
        // gives no reply.
        if (HRStringUtils.isEmpty(eventArgString)) {
            return;
        }
        Map<String, String> params =
            (Map<String, String>)SerializationUtils.fromJsonString(eventArgString, Map.class);
        String gridNumber = params.get("number");
        Map<String, List<String>> gridPersonIdMap =
            OnlineCalibrationHelper.getGridPersonIdMapFormCache(this.getPageCache());
        Map<String, PersonCardInfo> personCardInfoMap =
            OnlineCalibrationHelper.getPersonCardInfoMapFormCache(this.getPageCache());
        if (gridPersonIdMap.isEmpty() || personCardInfoMap.isEmpty()) {
            return;
        }
        List<String> personIdList = gridPersonIdMap.get(gridNumber);
        if (CollectionUtils.isEmpty(personIdList)) {
            return;
        }
        GridCardInfo gridCardInfo = new GridCardInfo();
        gridCardInfo.setGridNumber(gridNumber);
        PersonCardInfo[] personCardInfos = new PersonCardInfo[personIdList.size()];
        int index = 0;
        for (String personId : personIdList) {
            personCardInfos[index] = personCardInfoMap.get(personId);
            index++;
        }
        // 校准后的名称
        gridCardInfo.setGridName(personCardInfos[0].getCalibratePath().getAfterCard());
        gridCardInfo.setPersonInfo(personCardInfos);
        this.showGridCardInfoView(gridCardInfo);
    }

    /**
     * 处理获取人才卡片信息事件
     *
     * @param eventArgString 事件参数
     */
    private void handleGetPersonCardInfoEvent(String eventArgString) {
        // Returns the cached card for the requested personId, or null data when that id is not in
        // the cache. An empty argument or an empty cache gives no reply.
        if (HRStringUtils.isEmpty(eventArgString)) {
            return;
        }
        PersonCardInfo personCardInfoReq =
            (PersonCardInfo)SerializationUtils.fromJsonString(eventArgString, PersonCardInfo.class);
        Map<String, PersonCardInfo> personCardInfoMap =
            OnlineCalibrationHelper.getPersonCardInfoMapFormCache(this.getPageCache());
        if (personCardInfoMap.isEmpty()) {
            return;
        }
        PersonCardInfo personCardInfoResp =
            personCardInfoMap.get(String.valueOf(personCardInfoReq.getPersonId()));
        this.showPersonCardInfoView(personCardInfoResp);
    }

    /**
     * 校准成功处理
     *
     * @param personCardInfo 人才卡片信息
     */
    private void calibrateSuccess(PersonCardInfo personCardInfo) {
        // Applies a validated single-person move. When auto-save is off, the card is added to the
        // Base64 tempCalibrationInfo buffer, keyed by person id so a second move of the same
        // person replaces the first, and the cached card is updated. When auto-save is on, the
        // move is written inside a transaction. A non-empty update result counts as success and
        // also records collaboration data. Any exception marks the transaction for rollback and
        // becomes a KDBizException. The adjustment label is recomputed only on the auto-save path.
        OnlineCalibrationFormService onlineCalibrationFormService =
            new OnlineCalibrationFormService();
        if (personCardInfo == null) {
            return;
        }
        String personId = personCardInfo.getPersonId();
        IPageCache pageCache = this.getPageCache();
        boolean autoSaveParam = OnlineCalibrationHelper.getIsAutoSaveParam();
        if (!autoSaveParam) {
            String tempCalInfoStr = pageCache.get("tempCalibrationInfo");
            Map<String, PersonCardInfo> tempCalInfoMap = HRStringUtils.isNotEmpty(tempCalInfoStr)
                ? (Map<String, PersonCardInfo>)SerializationUtils.deSerializeFromBase64(
                    tempCalInfoStr)
                : Maps.newHashMapWithExpectedSize(16);
            tempCalInfoMap.put(personId, personCardInfo);
            pageCache.put("tempCalibrationInfo",
                SerializationUtils.serializeToBase64(tempCalInfoMap));
            OnlineCalibrationHelper.updateCachePersonInfo(pageCache, personCardInfo);
            return;
        }

        // The transaction handle is closed in the finally block. An exception calls markRollback
        // first, so a partial write does not survive.
        TXHandle txhandle = TX.required("OnlineCalibrationCalibrateList");
        try {
            Map<String, PersonCardInfo> personCardInfoMap =
                Maps.newHashMapWithExpectedSize(1);
            personCardInfoMap.put(personCardInfo.getPersonId(), personCardInfo);
            String updateResult = onlineCalibrationFormService
                .updateDBOnlineCalibrationInfo(personCardInfoMap, this);
            if (HRStringUtils.isNotEmpty(updateResult)) {
                onlineCalibrationFormService.recordCollaborationBusinessData(this);
                OnlineCalibrationHelper.updateCachePersonInfo(pageCache, personCardInfo);
            }

        } catch (Exception exception) {
            LOG.error("OnlineCalibrationCalibrateList calibrate update data error.", exception);
            txhandle.markRollback();
            throw new KDBizException(ResManager
                .loadKDString("保存校准人员信息失败。", "OnlineCalibrationCalibrateList_0", "tdc-oatr-formplugin",
                    new Object[0]));
        } finally {
            txhandle.close();
            this.updateAdjustNumLabel();
        }

    }

    /**
     * 更新单人校准调整数
     */
    private void updateAdjustNumLabel() {
        // Counts cached cards whose path after calibration is non-empty and differs from the path
        // before. A card going from before "A" to after "B" counts, while one with after "A" does
        // not. Cards with no path, meaning people without a position, are ignored.
        Map<String, PersonCardInfo> personCardInfoMap =
            OnlineCalibrationHelper.getPersonCardInfoMapFormCache(this.getPageCache());
        List<PersonCardInfo> calibratedPersonList = personCardInfoMap.values().stream()
            .filter(personCardInfo -> {
                CalibratePath calibratePath = personCardInfo.getCalibratePath();
                return calibratePath != null && HRStringUtils.isNotEmpty(calibratePath.getAfterCard()) && !HRStringUtils.equals(calibratePath.getBeforeCard(), calibratePath.getAfterCard());
            })
            .collect(Collectors.toList());
        Label adjustNumLbl = this.getView().getControl("adjustnum");
        adjustNumLbl.setText(String.valueOf(calibratedPersonList.size()));
    }

    /**
     * 缓存rightActiveTab=wait状态的人才宫格卡片信息
     *
     * @param onlineCalibrateData   在线校准数据
     * @param talentMap             人才地图数据
     * @param reviewObjectData      盘点对象数据
     * @param calibrateBeforeResultMap 校准前结果
     * @param reviewObjectCalibrationHistory 校准历史数据
     */
    private Map<String, PersonCardInfo> cacheWaitGridPersonCardInfo(
        DynamicObject[] onlineCalibrateData, DynamicObject talentMap,
        DynamicObject[] reviewObjectData, Map<Long, String> calibrateBeforeResultMap,
        Map<Long, List<Map<String, String>>> reviewObjectCalibrationHistory,
        Map<String, List<TalentPoolInfo>> talentPoolInfoMap,
        Map<String, List<EchelonInfo>> echelonInfoMap) {
        // Builds one card per calibration row for a session that has not started and caches the
        // cards together with gridPersonIdMap, which maps each block's custom number to the person
        // ids in it. The position is taken from the review object's before result. People with no
        // before position still get a card, but without a block, path or other details. At start
        // every card is uncalibrated, and its after path equals its before path.
        OnlineCalibrationApplicationService calibrationApplicationService =
            new OnlineCalibrationApplicationService();
        Map<String, List<String>> gridPersonIdMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, PersonCardInfo> personCardInfoMap =
            Maps.newHashMapWithExpectedSize(reviewObjectData.length);
        // Review objects are indexed by employee id, keeping the last one on duplicates. Every
        // calibration row's employee must have a review object here.
        Map<Long, DynamicObject> reviewObjectMap =
            Arrays.stream(reviewObjectData)
                .collect(Collectors.toMap(
                    reviewObject -> reviewObject.getLong("employee.id"),
                    reviewObject -> reviewObject, (v1, v2) -> v2));
        List<Long> reviewObjIds = Arrays.stream(reviewObjectData)
            .map(obj -> obj.getLong("id")).collect(Collectors.toList());
        // 查询各盘点对象的评估结果
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object activityIdObj = parameter.getCustomParam("activityId");
        LOG.info("cacheWaitGridPersonCardInfo evalResults: activityIdObj={}, type={}, reviewObjIds.size={}",
            activityIdObj, activityIdObj != null ? activityIdObj.getClass().getName() : "null",
            reviewObjIds.size());
        // The empty default lets getOrDefault below return an empty list when the activity id or
        // activity is missing.
        Map<Long, List<PersonCardEvalResult>> dimScoreMap = Collections.emptyMap();
        if (activityIdObj != null) {
            Long activityId = Long.valueOf(activityIdObj.toString());
            DynamicObject activityForEval =
                new ReviewActivityService()
                    .queryOne("dimesionentry.reviewdimension,dimesionentry.evaluationscheme",
                        activityId);
            LOG.info("cacheWaitGridPersonCardInfo evalResults: activityForEval={}",
                activityForEval != null ? "loaded" : "null");
            if (activityForEval != null) {
                dimScoreMap = OnlineCalibrationHelper.buildDimScoreMap(reviewObjIds, activityForEval);
                LOG.info("cacheWaitGridPersonCardInfo evalResults: dimScoreMap.size={}, non-empty entries={}",
                    dimScoreMap.size(),
                    dimScoreMap.values().stream().filter(list -> !list.isEmpty()).count());
            }
        } else {
            LOG.warn("cacheWaitGridPersonCardInfo evalResults: activityIdObj is null, skip eval results loading");
        }
        for (DynamicObject calibrateDatum : onlineCalibrateData) {
            long empId = calibrateDatum.getLong("employee.id");
            DynamicObject reviewObject = reviewObjectMap.get(empId);
            long reviewObjectId = reviewObject.getLong("id");
            String onlineCalibrationId = calibrateDatum.getString("id");
            String personName = calibrateDatum.getString("employee.name");
            String personNumber = calibrateDatum.getString("employee.empnumber");
            String personHeadSculpture = calibrateDatum.getString("employee.headsculpture");

            PersonCardInfo personCardInfo = new PersonCardInfo();
            String personIdStr = String.valueOf(empId);
            personCardInfoMap.put(personIdStr, personCardInfo);
            personCardInfo.setPersonId(personIdStr);
            personCardInfo.setOnlineCalibrationId(onlineCalibrationId);
            personCardInfo.setPersonName(personName);
            personCardInfo.setPersonNumber(personNumber);
            personCardInfo.setHeadSculpture(HRImageUrlUtil.getImageFullUrl(personHeadSculpture));
            personCardInfo.setTalentPools(talentPoolInfoMap.get(onlineCalibrationId));
            personCardInfo.setEchelonInfos(echelonInfoMap.get(onlineCalibrationId));
            // 校准前的位置
            String calibrateBefore = calibrateBeforeResultMap.get(reviewObjectId);
            // The block is the part before the first "-" in the before result. For example "A-B"
            // goes to block "A", and an empty or dash-free value means no block.
            String gridNumber = this.getCalibratePositionNumber(calibrateBefore);
            // Skipping here leaves the card in personCardInfoMap but out of every block. The board
            // denominators, which come from gridPersonIdMap, do not count this person.
            if (HRStringUtils.isEmpty(gridNumber)) {
                continue;
            }

            List<String> personIdList = gridPersonIdMap.get(gridNumber);
            if (CollectionUtils.isEmpty(personIdList)) {
                personIdList = Lists.newArrayListWithExpectedSize(10);
                gridPersonIdMap.put(gridNumber, personIdList);
            }
            personIdList.add(String.valueOf(empId));

            personCardInfo.setCustomNumber(gridNumber);
            personCardInfo.setCalibrated(false);
            CalibratePath calibratePath = new CalibratePath();
            String beforeCard =
                calibrationApplicationService.transCalibratePositionToPath(calibrateBefore);
            calibratePath.setBeforeCard(beforeCard);
            // Before start the after path is the before path, so updateAdjustNumLabel counts
            // nobody as moved.
            calibratePath.setAfterCard(beforeCard);
            personCardInfo.setCalibratePath(calibratePath);
            personCardInfo.setReason("");

            String adminOrgName = reviewObject.getString("adminorg.name");
            personCardInfo.setDepartment(adminOrgName);
            String jobName = getJobName(reviewObject);
            personCardInfo.setJob(HRStringUtils.isEmpty(jobName) ? "" : jobName);
            // 评估结果
            personCardInfo.setEvalResults(dimScoreMap.getOrDefault(reviewObjectId,
                Collections.emptyList()));
            // 直接上级
            String superEvalName = getSuperEvalName(reviewObject);
            personCardInfo.setDirectSupervisor(superEvalName);
            // 人才画像维度信息
            List<PersonCardDimension> personCardDimensionList = setPerCardDimInfo(talentMap, reviewObject);
            PersonCardDimension[] personCardDimensions = personCardDimensionList.toArray(new PersonCardDimension[0]);
            personCardInfo.setPerCardDims(personCardDimensions);
            // History positions are reduced to their block prefix with getCalibratePositionNumber,
            // whereas the current path uses the service's path conversion.
            List<Map<String, String>> hisList = reviewObjectCalibrationHistory.get(reviewObjectId);
            List<CalibratePathHis> calibratePathHisList = new ArrayList<>(10);
            if (hisList != null) {
                for (Map<String, String> hisMap : hisList) {
                    String sessionName = getStringData(hisMap.get("sessionName"));
                    String beforeCalibrate = getStringData(hisMap.get("beforeCalibrate"));
                    String calibrateResult = getStringData(hisMap.get("calibrateResult"));
                    String calibrateReason = getStringData(hisMap.get("calibrateReason"));
                    CalibratePathHis calibratePathHis = new CalibratePathHis();
                    calibratePathHis.setTitle(sessionName);
                    CalibratePath caliPath = new CalibratePath();
                    caliPath.setBeforeCard(this.getCalibratePositionNumber(beforeCalibrate));
                    caliPath.setAfterCard(this.getCalibratePositionNumber(calibrateResult));
                    calibratePathHis.setCalibratePath(caliPath);
                    calibratePathHis.setReason(calibrateReason);
                    calibratePathHisList.add(calibratePathHis);
                }
            }
            personCardInfo.setHistory(calibratePathHisList.toArray(new CalibratePathHis[0]));
            personCardInfo.setCalibrateImg(new String[0]);
        }
        // Both maps are stored as JSON. Later event handlers and calibrateSuccess read the cards
        // back from here, not from the database.
        this.getPageCache().put("gridPersonIdMap", SerializationUtils.toJsonString(gridPersonIdMap));
        this.getPageCache().put("personCardInfoMap",
            SerializationUtils.toJsonString(personCardInfoMap));
        return personCardInfoMap;
    }

    /**
     * Turns null or empty into an empty string, so history entries never carry null texts.
     */
    private String getStringData(String data) {
        if (HRStringUtils.isEmpty(data)) {
            return "";
        }
        return data;
    }

    /**
     * Name of the review object's superevalemp, resolved through HRDyObjectPropUtil.
     */
    private static String getSuperEvalName(DynamicObject reviewObject) {
        DynamicObject superEvalEmp = reviewObject.getDynamicObject("superevalemp");
        return HRDyObjectPropUtil.getName(superEvalEmp);
    }

    /**
     * Returns the review object's dimension values for the dimensions listed in perCardDimObj's
     * percarddim multi-select. That object is the talent map entry before start and the
     * calibration session afterwards. The order follows the review object's dimension entries, not
     * the configured list, and an empty configuration yields an empty list.
     */
    private List<PersonCardDimension> setPerCardDimInfo(DynamicObject perCardDimObj, DynamicObject reviewObject) {
        DynamicObjectCollection perCardDimCollection = perCardDimObj.getDynamicObjectCollection("percarddim");
        List<PersonCardDimension> personCardDimensionList =
                Lists.newArrayListWithExpectedSize(perCardDimCollection.size());
        if (!CollectionUtils.isEmpty(perCardDimCollection)) {
            List<Long> perCardDimIds =
                    perCardDimCollection.stream()
                            .map(perCardDim -> perCardDim.getLong("fbasedataid_id"))
                            .collect(Collectors.toList());
            DynamicObjectCollection dimensionEntryCollection = reviewObject.getDynamicObjectCollection("entryentity_dimension");
            for (DynamicObject dimensionEntry : dimensionEntryCollection) {
                DynamicObject dimension = dimensionEntry.getDynamicObject("dimension");
                long dimId = HRDyObjectPropUtil.getId(dimension);
                if (!perCardDimIds.contains(dimId)) {
                    continue;
                }
                String dimName = HRDyObjectPropUtil.getName(dimension);
                String dimensionValue = dimensionEntry.getString("dimensionvalue");
                PersonCardDimension personCardDimension = new PersonCardDimension();
                personCardDimension.setDimName(dimName);
                personCardDimension.setDimValue(dimensionValue);
                personCardDimensionList.add(personCardDimension);
            }
        }
        return personCardDimensionList;
    }

    /**
     * The position name is preferred, then the job name, and an empty string when neither is
     * filled.
     */
    private static String getJobName(DynamicObject reviewObject) {
        if (HRStringUtils.isNotEmpty(reviewObject.getString("position.name"))) {
            return reviewObject.getString("position.name");
        }
        if (HRStringUtils.isNotEmpty(reviewObject.getString("job.name"))) {
            return reviewObject.getString("job.name");
        }
        return "";
    }

    /**
     * Builds one GridPersonInfo per grid block, in block order, from the cached gridPersonIdMap
     * and the given cards. All people are marked uncalibrated and given an empty reason. Blocks
     * without people get an empty array. Block names come from the block configs, and the first
     * config wins when custom numbers repeat.
     */
    private void setWaitTalentMapInfo(OnlineCalibrationInfo onlineCalibrationInfo,
        TalentMapConfigInfo talentMapConfigInfo, Map<String, PersonCardInfo> personCardInfoMap) {
        TalentMapInfo talentMapInfo = new TalentMapInfo();
        talentMapInfo.setxAxisInfo(talentMapConfigInfo.getxAxisInfo());
        talentMapInfo.setyAxisInfo(talentMapConfigInfo.getyAxisInfo());
        talentMapInfo.setGridData(talentMapConfigInfo.getGridData());
        List<GridBlockInfo> gridBlocks = talentMapConfigInfo.getGridData().getGridBlocks();
        int gridSize = gridBlocks.size();
        GridPersonInfo[] gridPersonInfos = new GridPersonInfo[gridSize];
        Map<String, List<String>> gridPersonIdMap =
            OnlineCalibrationHelper.getGridPersonIdMapFormCache(this.getPageCache());
        Map<String, String> gridNameMap =
            gridBlocks.stream()
                .collect(Collectors.toMap(GridBlockInfo::getCustomNumber,
                    gridBlock -> gridBlock.getName().getText(), (v1, v2) -> v1));
        List<String> customNumberList = gridBlocks.stream()
            .map(GridBlockInfo::getCustomNumber).collect(Collectors.toList());
        for (int i = 0; i < gridSize; i++) {
            String gridNumber = customNumberList.get(i);
            GridPersonInfo gridPersonInfo = new GridPersonInfo();
            gridPersonInfo.setGridNumber(gridNumber);
            gridPersonInfo.setGridName(gridNameMap.get(gridNumber));
            List<String> personIdList = gridPersonIdMap.get(gridNumber);
            if (CollectionUtils.isEmpty(personIdList)) {
                personIdList = new ArrayList<>(0);
            }
            int calibrateSize = personIdList.size();
            List<PersonInfo> personInfoList =
                Lists.newArrayListWithExpectedSize(calibrateSize);
            for (String personId : personIdList) {
                PersonCardInfo personCardInfo = personCardInfoMap.get(personId);
                // Ids without a card are skipped rather than sent as empty entries.
                if (personCardInfo == null) {
                    continue;
                }
                PersonInfo personInfo = new PersonInfo();
                // personId 以字符串形式传给前端
                personInfo.setPersonId(String.valueOf(personId));
                personInfo.setPersonName(personCardInfo.getPersonName());
                personInfo.setPersonNumber(personCardInfo.getPersonNumber());
                personInfo.setHeadSculpture(personCardInfo.getHeadSculpture());
                personInfo.setCalibrated(false);
                personInfo.setCalibratePath(personCardInfo.getCalibratePath());
                personInfo.setReason("");
                personInfo.setDepartment(personCardInfo.getDepartment());
                personInfo.setJob(personCardInfo.getJob());
                personInfo.setPerCardDims(personCardInfo.getPerCardDims());
                personInfo.setHistory(personCardInfo.getHistory());
                personInfo.setCalibrateImg(personCardInfo.getCalibrateImg());
                personInfo.setEvalResults(personCardInfo.getEvalResults());
                personInfoList.add(personInfo);
            }
            gridPersonInfo.setPersonInfo(personInfoList.toArray(new PersonInfo[0]));
            gridPersonInfos[i] = gridPersonInfo;
        }

        talentMapInfo.setGridPersonInfo(gridPersonInfos);
        onlineCalibrationInfo.setTalentMapInfo(talentMapInfo);
    }

    /**
     * Fills the distribution board before start. Each block's advised ratio comes from the config,
     * its before ratio is the share of placed people in that block, and its after ratio is fixed
     * at "0.00%". The loop length is the number of ratio entries and each index also reads the
     * block list, so the config must not have more ratio entries than blocks.
     */
    private void setWaitCalibrateBoardInfo(OnlineCalibrationInfo onlineCalibrationInfo,
        TalentMapConfigInfo talentMapConfigInfo, Map<Long, String> calibrateBeforeResultMap) {
        Collection<String> calibrateBeforeResult = calibrateBeforeResultMap.values();
        Map<String, List<String>> beforeResultSizeMap =
            calibrateBeforeResult.stream().filter(HRStringUtils::isNotEmpty)
                .collect(Collectors.groupingBy(this::getCalibratePositionNumber));
        // Only non-empty before results are counted. With 6 placed people and 2 of them in a
        // block, the division below gives 0.3333, which shows as "33.33%". The total is at least 1
        // whenever a block has entries, so the division never sees zero.
        int allSize = (int)calibrateBeforeResult.stream().filter(HRStringUtils::isNotEmpty).count();
        CalibrateBoardInfo calibrateBoardInfo = new CalibrateBoardInfo();
        Map<String, String> customNumberMap =
            talentMapConfigInfo.getGridData().getGridBlocks().stream().collect(
                Collectors.toMap(GridBlockInfo::getNumber, GridBlockInfo::getCustomNumber,
                    (v1, v2) -> v2));
        MapBlockRatioInfo[] ratioInfos =
            talentMapConfigInfo.getDistributionRatio().getValues();
        int gridSize = ratioInfos.length;
        // Ratios are keyed by block number in the config. customNumberMap translates them to
        // custom numbers, so the loop can look them up by the same key as the before counts.
        Map<String, String> radioInfoMap =
            Arrays.stream(ratioInfos)
                .collect(Collectors.toMap(
                    info -> customNumberMap.get(info.getGridBlockNo()),
                    MapBlockRatioInfo::getRatio, (v1, v2) -> v1));
        // 自定义位置码
        List<String> customNumberList = talentMapConfigInfo.getGridData().getGridBlocks().stream()
            .map(GridBlockInfo::getCustomNumber).collect(Collectors.toList());
        CalibrateBoardItemInfo[] data = new CalibrateBoardItemInfo[gridSize];
        for (int i = 0; i < gridSize; i++) {
            CalibrateBoardItemInfo boardItemInfo = new CalibrateBoardItemInfo();
            String gridNumber = customNumberList.get(i);
            boardItemInfo.setGridNumber(gridNumber);
            String adviseRatioStr = radioInfoMap.get(gridNumber);
            boardItemInfo.setAdviseRatio(this.formatPercentData(adviseRatioStr));
            BigDecimal beforeRadio = BigDecimal.ZERO;
            List<String> beforeSize = beforeResultSizeMap.get(gridNumber);
            if (!CollectionUtils.isEmpty(beforeSize)) {
                beforeRadio =
                    new BigDecimal(beforeSize.size()).divide(new BigDecimal(allSize), 4,
                        RoundingMode.HALF_UP);
            }
            boardItemInfo.setBeforeRatio(this.formatPercentData(beforeRadio));
            boardItemInfo.setAfterRatio("0.00%");
            data[i] = boardItemInfo;
        }

        calibrateBoardInfo.setData(data);
        onlineCalibrationInfo.setCalibrateBoard(calibrateBoardInfo);
    }

    /**
     * Reads the talent map config JSON stored on the session itself, so a going session keeps the
     * layout it started with. Returns null when the config is empty, and replaces the axis names
     * with the session's dimension names.
     */
    private TalentMapConfigInfo getTalentMapInfoData(Long calibrateSessionId) {
        CalibrateSessionQueryService calSessionQueryService = new CalibrateSessionQueryService();
        DynamicObject calibrateSession =
            calSessionQueryService.getCalibrateSession(calibrateSessionId);
        String talentMapConfig = calibrateSession.getString("talentmapconfig_tag");
        if (HRStringUtils.isEmpty(talentMapConfig)) {
            return null;
        }
        TalentMapConfigInfo mapConfigInfo =
            (TalentMapConfigInfo)SerializationUtils.fromJsonString(talentMapConfig,
                TalentMapConfigInfo.class);
        String xAxisDimName = calibrateSession.getString("xaxisdim.name");
        String yAxisDimName = calibrateSession.getString("yaxisdim.name");
        mapConfigInfo.getxAxisInfo().setName(xAxisDimName);
        mapConfigInfo.getyAxisInfo().setName(yAxisDimName);
        return mapConfigInfo;
    }

    /**
     * Primary keys of all rows billlistap currently holds, parsed as Long. These are calibration
     * row ids.
     */
    private List<Long> getCurrentIdsFromList() {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection currentListAllRowCollection =
            billList.getCurrentListAllRowCollection();
        return currentListAllRowCollection.stream()
            .map(row -> Long.valueOf(row.getPrimaryKeyValue().toString())).collect(Collectors.toList());
    }

    /**
     * Builds and caches person cards and block membership for a going or ended session. Missing
     * ids, no rows or no review objects return an empty map and leave the cache as it was. For a
     * person with a buffered move, the buffered card is reused as is, and its path is turned back
     * into positions and written onto the row. setCalibrateBoardInfo, setCalibratedPerson and
     * setTalentMapInfo then see the unsaved state. Other people get a fresh card built from the
     * stored row.
     */
    private Map<String, PersonCardInfo> cacheGridPersonCardInfo(
        TalentMapConfigInfo talentMapConfigInfo, DynamicObject calibrateSession,
        DynamicObject[] onlineCalibrateData, Map<String, List<TalentPoolInfo>> talentPoolInfoMap,
        Map<String, List<EchelonInfo>> echelonInfoMap) {
        ReviewObjectQueryService reviewObjectQueryService = new ReviewObjectQueryService();
        OnlineCalibrationApplicationService calibrationApplicationService =
            new OnlineCalibrationApplicationService();
        Object activityIdObj = this.getView().getFormShowParameter().getCustomParam("activityId");
        Object sessionIdObj = this.getView().getFormShowParameter().getCustomParam("calSessionId");
        if (activityIdObj == null || sessionIdObj == null) {
            return new HashMap<>(0);
        }

        if (onlineCalibrateData.length == 0) {
            return new HashMap<>(0);
        }
        List<Long> reviewObjectIds =
            Arrays.stream(onlineCalibrateData)
                .map(calibrateDatum -> calibrateDatum.getLong("reviewobject.id"))
                .collect(Collectors.toList());
        Object talentMapId = calibrateSession.get("talentmap");
        // Without a talent map the history query gets an empty string as the map id.
        if (talentMapId == null) {
            talentMapId = "";
        }
        long sessionId = Long.parseLong(sessionIdObj.toString());
        Map<Long, List<Map<String, String>>> reviewObjectCalibrationHistory =
            calibrationApplicationService.queryCalibrationHistory(sessionId,
                talentMapId.toString(), reviewObjectIds);
        DynamicObject[] reviewObjectData =
            reviewObjectQueryService.getReviewObjectData(reviewObjectIds);
        if (HRArrayUtils.isEmpty(reviewObjectData)) {
            return new HashMap<>(0);
        }
        Map<Long, DynamicObject> reviewObjectMap =
            Arrays.stream(reviewObjectData).collect(Collectors.toMap(
                reviewObject -> reviewObject.getLong("employee.id"),
                reviewObject -> reviewObject, (v1, v2) -> v2));
        // 查询各盘点对象的评估结果
        Map<Long, List<PersonCardEvalResult>> dimScoreMap = Collections.emptyMap();
        if (activityIdObj != null) {
            Long activityId = Long.valueOf(activityIdObj.toString());
            DynamicObject activityForEval = new ReviewActivityService()
                    .queryOne("dimesionentry.reviewdimension,dimesionentry.evaluationscheme",
                            activityId);
            if (activityForEval != null) {
                dimScoreMap = OnlineCalibrationHelper.buildDimScoreMap(reviewObjectIds, activityForEval);
            }
        }
        int gridSize = talentMapConfigInfo.getGridData().getGridBlocks().size();
        Map<String, List<String>> gridPersonIdMap = Maps.newHashMapWithExpectedSize(gridSize);
        Map<String, PersonCardInfo> personCardInfoMap =
            Maps.newHashMapWithExpectedSize(onlineCalibrateData.length);
        for (DynamicObject onlineCalibrate : onlineCalibrateData) {
            long reviewObjectId = onlineCalibrate.getLong("reviewobject.id");
            long empId = onlineCalibrate.getLong("employee.id");
            String personIdStr = String.valueOf(empId);
            String calibrateResult = onlineCalibrate.getString("calibrateresult");
            String calibrateBefore = onlineCalibrate.getString("calibratebefore");
            // The buffer is read from the page cache, so moves made since the last save override
            // the stored row values in this loop.
            String tempCalInfoStr = this.getPageCache().get("tempCalibrationInfo");
            if (HRStringUtils.isNotEmpty(tempCalInfoStr)) {
                Map<String, PersonCardInfo> tempCalInfoMap =
                    (Map<String, PersonCardInfo>)SerializationUtils
                        .deSerializeFromBase64(tempCalInfoStr);
                PersonCardInfo personCardInfo = tempCalInfoMap.get(personIdStr);
                if (personCardInfo != null) {
                    personCardInfoMap.put(personIdStr, personCardInfo);
                    CalibratePath calibratePath = personCardInfo.getCalibratePath();
                    if (calibratePath != null) {
                        calibrateBefore = calibrationApplicationService
                            .transCalibratePathToPosition(calibratePath.getBeforeCard());
                        calibrateResult = calibrationApplicationService
                            .transCalibratePathToPosition(calibratePath.getAfterCard());
                    }
                    // Writing the derived positions back into the row is what makes the later
                    // board, calibrated list and grid code reflect the buffered move. Those
                    // methods read only the rows.
                    onlineCalibrate.set("calibrateresult", calibrateResult);
                    onlineCalibrate.set("calibratebefore", calibrateBefore);
                    // The block is the result if there is one, otherwise the before value. A
                    // result of "" and a before of "X-Y" put the person in block "X".
                    String calibrateGridNumber =
                        HRStringUtils.isEmpty(calibrateResult) ? calibrateBefore : calibrateResult;
                    String gridNumber = this.getCalibratePositionNumber(calibrateGridNumber);
                    if (HRStringUtils.isEmpty(gridNumber)) {
                        continue;
                    }
                    List<String> personIdList = gridPersonIdMap.get(gridNumber);
                    if (CollectionUtils.isEmpty(personIdList)) {
                        personIdList = Lists.newArrayListWithExpectedSize(10);
                        gridPersonIdMap.put(gridNumber, personIdList);
                    }
                    personIdList.add(personIdStr);
                    continue;
                }
            }

            String onlineCalibrationId = onlineCalibrate.getString("id");
            String personName = onlineCalibrate.getString("employee.name");
            String personNumber = onlineCalibrate.getString("employee.empnumber");
            String personHeadSculpture = onlineCalibrate.getString("employee.headsculpture");

            PersonCardInfo personCardInfo = new PersonCardInfo();
            personCardInfoMap.put(personIdStr, personCardInfo);
            personCardInfo.setOnlineCalibrationId(onlineCalibrationId);
            personCardInfo.setPersonId(personIdStr);
            personCardInfo.setPersonName(personName);
            personCardInfo.setPersonNumber(personNumber);
            personCardInfo.setHeadSculpture(HRImageUrlUtil.getImageFullUrl(personHeadSculpture));
            personCardInfo.setTalentPools(talentPoolInfoMap.get(onlineCalibrationId));
            personCardInfo.setEchelonInfos(echelonInfoMap.get(onlineCalibrationId));
            // Same rule as for buffered moves: the stored result wins, and the before position is
            // used only when no result is stored yet.
            String calibrateGridNumber =
                HRStringUtils.isEmpty(calibrateResult) ? calibrateBefore : calibrateResult;
            // 自定义位置码
            String gridNumber = this.getCalibratePositionNumber(calibrateGridNumber);
            if (HRStringUtils.isEmpty(gridNumber)) {
                continue;
            }

            List<String> personIdList = gridPersonIdMap.get(gridNumber);
            if (CollectionUtils.isEmpty(personIdList)) {
                personIdList = Lists.newArrayListWithExpectedSize(10);
                gridPersonIdMap.put(gridNumber, personIdList);
            }
            personIdList.add(personIdStr);

            personCardInfo.setCustomNumber(gridNumber);
            // Calibrated means a non-empty result that differs from the before value. A result
            // "A-1" with a before "A-1" is not calibrated, and neither is a result "".
            personCardInfo.setCalibrated(HRStringUtils.isNotEmpty(calibrateResult)
                && !HRStringUtils.equals(calibrateBefore, calibrateResult));
            CalibratePath calibratePath = new CalibratePath();
            calibratePath
                .setBeforeCard(calibrationApplicationService.transCalibratePositionToPath(calibrateBefore));
            // When no result is stored, the after path repeats the before path.
            calibratePath.setAfterCard(calibrationApplicationService.transCalibratePositionToPath(
                    HRStringUtils.isNotEmpty(calibrateResult) ? calibrateResult : calibrateBefore));
            personCardInfo.setCalibratePath(calibratePath);
            String calibrateReason = onlineCalibrate.getString("calibratereason");
            personCardInfo.setReason(calibrateReason);

            // The review object is found through the employee id. Every placed person therefore
            // needs a review object among those loaded above.
            DynamicObject reviewObject = reviewObjectMap.get(empId);
            String adminOrgName = reviewObject.getString("adminorg.name");
            String jobName = getJobName(reviewObject);
            personCardInfo.setDepartment(adminOrgName);
            personCardInfo.setJob(HRStringUtils.isEmpty(jobName) ? "" : jobName);

            // 评估结果
            personCardInfo.setEvalResults(dimScoreMap.getOrDefault(reviewObjectId,
                Collections.emptyList()));
            // 人才画像维度信息
            List<PersonCardDimension> personCardDimensionList = setPerCardDimInfo(calibrateSession, reviewObject);
            PersonCardDimension[] personCardDimensions = personCardDimensionList.toArray(new PersonCardDimension[0]);
            personCardInfo.setPerCardDims(personCardDimensions);
            List<Map<String, String>> hisList = reviewObjectCalibrationHistory.get(reviewObjectId);
            List<CalibratePathHis> calibratePathHisList = new ArrayList<>(10);
            if (hisList != null) {
                for (Map<String, String> hisMap : hisList) {
                    String sessionName = getStringData(hisMap.get("sessionName"));
                    String beforeCalibrateHis = getStringData(hisMap.get("beforeCalibrate"));
                    String calibrateResultHis = getStringData(hisMap.get("calibrateResult"));
                    String calibrateReasonHis = getStringData(hisMap.get("calibrateReason"));
                    CalibratePathHis calibratePathHis = new CalibratePathHis();
                    calibratePathHis.setTitle(sessionName);
                    CalibratePath caliPath = new CalibratePath();
                    caliPath.setBeforeCard(this.getCalibratePositionNumber(beforeCalibrateHis));
                    caliPath.setAfterCard(this.getCalibratePositionNumber(calibrateResultHis));
                    calibratePathHis.setCalibratePath(caliPath);
                    calibratePathHis.setReason(calibrateReasonHis);
                    calibratePathHisList.add(calibratePathHis);
                }
            }
            personCardInfo.setHistory(calibratePathHisList.toArray(new CalibratePathHis[0]));
            personCardInfo.setCalibrateImg(new String[0]);
        }

        // Overwrites both cache entries. Buffered cards stay in personCardInfoMap, so a refresh
        // during editing keeps the unsaved moves on screen.
        this.getPageCache().put("gridPersonIdMap", SerializationUtils.toJsonString(gridPersonIdMap));
        this.getPageCache().put("personCardInfoMap",
            SerializationUtils.toJsonString(personCardInfoMap));
        return personCardInfoMap;
    }

    /**
     * Builds one GridPersonInfo per block for a going session. People are grouped by the block of
     * their row's result (or before value) and described from their cached cards, including
     * calibrated state, reason and history. It relies on the rows that cacheGridPersonCardInfo
     * already overwrote for buffered moves.
     */
    private void setTalentMapInfo(OnlineCalibrationInfo onlineCalibrationInfo,
        TalentMapConfigInfo talentMapConfigInfo, DynamicObject[] onlineCalibrateData,
        Map<String, PersonCardInfo> personCardInfoMap) {
        TalentMapInfo talentMapInfo = new TalentMapInfo();
        talentMapInfo.setxAxisInfo(talentMapConfigInfo.getxAxisInfo());
        talentMapInfo.setyAxisInfo(talentMapConfigInfo.getyAxisInfo());
        talentMapInfo.setGridData(talentMapConfigInfo.getGridData());
        List<GridBlockInfo> gridBlocks = talentMapConfigInfo.getGridData().getGridBlocks();
        int gridSize = gridBlocks.size();
        GridPersonInfo[] gridPersonInfos = new GridPersonInfo[gridSize];
        Map<String, List<DynamicObject>> onlineCalibrateDataMap =
            Maps.newHashMapWithExpectedSize(gridSize);
        for (DynamicObject calibrateDatum : onlineCalibrateData) {
            String calibrateBefore = calibrateDatum.getString("calibratebefore");
            // Rows without a before value are left off the grid entirely, even when they have a
            // result.
            if (HRStringUtils.isEmpty(calibrateBefore)) {
                continue;
            }
            String calibrateResult = calibrateDatum.getString("calibrateresult");
            String calibrateGridNumber =
                HRStringUtils.isEmpty(calibrateResult) ? calibrateBefore : calibrateResult;
            // 自定义位置码
            String gridNumber = this
                .getCalibratePositionNumber(calibrateGridNumber);
            if (HRStringUtils.isEmpty(gridNumber)) {
                continue;
            }

            List<DynamicObject> calibrateDataList = onlineCalibrateDataMap.get(gridNumber);
            if (CollectionUtils.isEmpty(calibrateDataList)) {
                calibrateDataList = Lists.newArrayListWithExpectedSize(10);
                onlineCalibrateDataMap.put(gridNumber, calibrateDataList);
            }
            calibrateDataList.add(calibrateDatum);
        }

        Map<String, String> gridNameMap =
            gridBlocks.stream()
                .collect(Collectors.toMap(GridBlockInfo::getCustomNumber,
                    gridBlock -> gridBlock.getName().getText(), (v1, v2) -> v1));
        List<String> customNumberList = gridBlocks.stream()
            .map(GridBlockInfo::getCustomNumber).collect(Collectors.toList());
        for (int i = 0; i < gridSize; i++) {
            String gridNumber = customNumberList.get(i);
            GridPersonInfo gridPersonInfo = new GridPersonInfo();
            gridPersonInfo.setGridNumber(gridNumber);
            gridPersonInfo.setGridName(gridNameMap.get(gridNumber));
            List<DynamicObject> calibrateDataList = onlineCalibrateDataMap.get(gridNumber);
            if (CollectionUtils.isEmpty(calibrateDataList)) {
                calibrateDataList = new ArrayList<>(0);
            }
            int calibrateSize = calibrateDataList.size();
            List<PersonInfo> personInfoList =
                Lists.newArrayListWithExpectedSize(calibrateSize);
            for (DynamicObject calibrateData : calibrateDataList) {
                long empId = calibrateData.getLong("employee.id");
                PersonCardInfo personCardInfo =
                    personCardInfoMap.get(String.valueOf(empId));
                if (personCardInfo == null) {
                    continue;
                }
                PersonInfo personInfo = new PersonInfo();
                // personId 以字符串形式传给前端
                personInfo.setPersonId(String.valueOf(empId));
                personInfo.setPersonName(personCardInfo.getPersonName());
                personInfo.setPersonNumber(personCardInfo.getPersonNumber());
                personInfo.setHeadSculpture(personCardInfo.getHeadSculpture());
                personInfo.setDepartment(personCardInfo.getDepartment());
                personInfo.setJob(personCardInfo.getJob());
                personInfo.setCalibrated(personCardInfo.isCalibrated());
                personInfo.setPerCardDims(personCardInfo.getPerCardDims());
                personInfo.setCalibratePath(personCardInfo.getCalibratePath());
                personInfo.setReason(personCardInfo.getReason());
                personInfo.setHistory(personCardInfo.getHistory());
                personInfo.setCalibrateImg(personCardInfo.getCalibrateImg());
                personInfo.setEvalResults(personCardInfo.getEvalResults());
                personInfoList.add(personInfo);
            }
            gridPersonInfo.setPersonInfo(personInfoList.toArray(new PersonInfo[0]));
            gridPersonInfos[i] = gridPersonInfo;
        }

        talentMapInfo.setGridPersonInfo(gridPersonInfos);
        onlineCalibrationInfo.setTalentMapInfo(talentMapInfo);
    }

    /**
     * Returns the part before the first "-" of a trimmed position, or an empty string when there
     * is none. For example "  A-B-C " gives "A" and "A" gives "". "A-" also gives "", because
     * String.split drops trailing empty strings, and "-B" gives "" from its empty first part.
     */
    private String getCalibratePositionNumber(String calibratePosition) {
        if (HRStringUtils.isEmpty(calibratePosition)) {
            return "";
        }
        String[] split = calibratePosition.trim().split("-");
        if (split.length < 2) {
            return "";
        }
        return split[0];
    }

    /**
     * 设置在线校准人员
     *
     * @param onlineCalibrationInfo 在线校准信息
     * @param onlineCalibrateData 在线校准数据
     * @param personCardInfoMap 人员卡片信息
     */
    private void setCalibratedPerson(OnlineCalibrationInfo onlineCalibrationInfo,
        DynamicObject[] onlineCalibrateData, Map<String, PersonCardInfo> personCardInfoMap) {
        // A row counts as calibrated when its trimmed result is non-empty and differs from its
        // trimmed before value. Rows overwritten from the buffer are judged by their unsaved
        // values.
        List<DynamicObject> calibratedData = Arrays.stream(onlineCalibrateData)
            .filter(calibrateData -> HRStringUtils
                .isNotEmpty(calibrateData.getString("calibrateresult").trim())
                && !HRStringUtils.equals(calibrateData.getString("calibrateresult").trim(),
                    calibrateData.getString("calibratebefore").trim()))
            .collect(Collectors.toList());
        if (calibratedData.isEmpty()) {
            onlineCalibrationInfo.setCalibratedPerson(new CalibratePerson[0]);
            return;
        }

        int size = calibratedData.size();
        List<CalibratePerson> calibratePersonList =
            Lists.newArrayListWithExpectedSize(size);
        for (DynamicObject onlineCalibrate : calibratedData) {
            long personId = onlineCalibrate.getLong("employee.id");
            PersonCardInfo personCardInfo = personCardInfoMap.get(String.valueOf(personId));
            // Calibrated rows without a cached card, for example people without a block, are left
            // out of the list.
            if (personCardInfo == null) {
                continue;
            }
            CalibratePerson calibratePerson = new CalibratePerson();
            // personId 以字符串形式传给前端
            calibratePerson.setPersonId(String.valueOf(personId));
            calibratePerson.setPersonName(personCardInfo.getPersonName());
            calibratePerson.setPersonNumber(personCardInfo.getPersonNumber());
            calibratePerson.setHeadSculpture(personCardInfo.getHeadSculpture());
            calibratePerson.setDepartment(personCardInfo.getDepartment());
            calibratePerson.setJob(personCardInfo.getJob());
            calibratePerson.setCalibrated(personCardInfo.isCalibrated());
            calibratePerson.setPerCardDims(personCardInfo.getPerCardDims());
            calibratePerson.setCalibratePath(personCardInfo.getCalibratePath());
            calibratePerson.setReason(personCardInfo.getReason());
            calibratePerson.setHistory(personCardInfo.getHistory());
            calibratePersonList.add(calibratePerson);
        }

        onlineCalibrationInfo.setCalibratedPerson(calibratePersonList.toArray(new CalibratePerson[0]));
    }

    /**
     * 设置校准盘
     *
     * @param onlineCalibrationInfo 在线校准信息
     * @param talentMapConfigInfo 人才地图配置信息
     * @param onlineCalibrateData 在线校准数据
     */
    private void setCalibrateBoardInfo(OnlineCalibrationInfo onlineCalibrationInfo,
        TalentMapConfigInfo talentMapConfigInfo, DynamicObject[] onlineCalibrateData) {
        // Fills the distribution board for a going session. The advised ratio comes from the
        // config. The before ratio is the share of rows whose before position falls in the block.
        // The after ratio is the block's share of people in the cached gridPersonIdMap. Both
        // ratios divide by the number of people who have a block. With 10 placed people and a
        // block holding 3 before and 4 after, it shows "30.00%" and "40.00%".
        CalibrateBoardInfo calibrateBoardInfo = new CalibrateBoardInfo();
        Map<String, String> customNumberMap =
            talentMapConfigInfo.getGridData().getGridBlocks().stream().collect(
                Collectors.toMap(GridBlockInfo::getNumber, GridBlockInfo::getCustomNumber,
                    (v1, v2) -> v2));
        MapBlockRatioInfo[] ratioInfos =
            talentMapConfigInfo.getDistributionRatio().getValues();
        int gridSize = ratioInfos.length;
        Map<String, String> radioInfoMap =
            Arrays.stream(ratioInfos)
                .collect(Collectors.toMap(
                    info -> customNumberMap.get(info.getGridBlockNo()),
                    MapBlockRatioInfo::getRatio, (v1, v2) -> v1));
        // Before positions are read from the rows, so a buffered move's before value, derived from
        // its path, is counted here too.
        Map<String, List<String>> beforeResultSizeMap =
            Arrays.stream(onlineCalibrateData)
                .map(calibrateData -> calibrateData.getString("calibratebefore"))
                .filter(HRStringUtils::isNotEmpty)
                .collect(Collectors.groupingBy(this::getCalibratePositionNumber));
        Map<String, List<String>> gridPersonIdMap =
            OnlineCalibrationHelper.getGridPersonIdMapFormCache(this.getPageCache());
        Collection<List<String>> personIdCollection = gridPersonIdMap.values();
        List<String> allIds = Lists.newArrayListWithExpectedSize(10);
        for (List<String> idList : personIdCollection) {
            allIds.addAll(idList);
        }

        // The denominator counts only people who have a block. People skipped for lacking a
        // position do not dilute the ratios.
        int allPersonSize = allIds.size();
        // 自定义位置码
        List<String> customNumberList = talentMapConfigInfo.getGridData().getGridBlocks().stream()
            .map(GridBlockInfo::getCustomNumber).collect(Collectors.toList());
        CalibrateBoardItemInfo[] data = new CalibrateBoardItemInfo[gridSize];
        for (int i = 0; i < gridSize; i++) {
            CalibrateBoardItemInfo boardItemInfo = new CalibrateBoardItemInfo();
            String gridNumber = customNumberList.get(i);
            boardItemInfo.setGridNumber(gridNumber);
            String adviseRatioStr = radioInfoMap.get(gridNumber);
            boardItemInfo.setAdviseRatio(this.formatPercentData(adviseRatioStr));
            BigDecimal beforeRadio = BigDecimal.ZERO;
            List<String> beforeSize = beforeResultSizeMap.get(gridNumber);
            if (!CollectionUtils.isEmpty(beforeSize)) {
                beforeRadio =
                    new BigDecimal(beforeSize.size()).divide(new BigDecimal(allPersonSize), 4,
                        RoundingMode.HALF_UP);
            }
            boardItemInfo.setBeforeRatio(this.formatPercentData(beforeRadio));
            List<String> perIds = gridPersonIdMap.get(gridNumber);
            BigDecimal afterRadio = BigDecimal.ZERO;
            if (!CollectionUtils.isEmpty(perIds)) {
                afterRadio = new BigDecimal(perIds.size()).divide(new BigDecimal(allPersonSize), 4,
                    RoundingMode.HALF_UP);
            }
            boardItemInfo.setAfterRatio(this.formatPercentData(afterRadio));
            data[i] = boardItemInfo;
        }

        calibrateBoardInfo.setData(data);
        onlineCalibrationInfo.setCalibrateBoard(calibrateBoardInfo);
    }

    /**
     * Normalizes a configured ratio such as "25%" to two fixed decimals, giving "25.00%".
     * NumberFormat's percent instance uses the JVM default locale, so parsing needs the percent
     * sign in that locale's form. A value it cannot parse is logged and shown as an empty string.
     */
    private String formatPercentData(String percent) {
        String result;
        NumberFormat numberFormat = NumberFormat.getPercentInstance();
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setGroupingUsed(false);
        try {
            Number number = numberFormat.parse(percent);
            result = numberFormat.format(number.doubleValue());
        } catch (ParseException exp) {
            LOG.error("ParseException", exp);
            result = "";
        }
        return result;
    }

    /**
     * Formats a fraction as a percent with exactly two decimals and no grouping. For example
     * 0.3333 becomes "33.33%" and zero becomes "0.00%".
     */
    private String formatPercentData(BigDecimal percent) {
        NumberFormat numberFormat = NumberFormat.getPercentInstance();
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setGroupingUsed(false);
        return numberFormat.format(percent.doubleValue());
    }

    /**
     * 显示人员卡片页面
     *
     * @param personCardInfo 人员卡片信息
     */
    private void showPersonCardInfoView(PersonCardInfo personCardInfo) {
        // Replies to getPersonCardInfo with the card, and does nothing if the control is absent.
        CustomControl gridControl = this.getView().getControl("customcontrolap");
        if (gridControl == null) {
            return;
        }
        Map<String, Object> mapData = this.getCustomEventParams(EVENT_NAME_GET_PERSON_CARD_INFO);
        mapData.put("data", personCardInfo);
        gridControl.setData(mapData);
    }

    /**
     * 显示宫格卡片页面
     *
     * @param gridCardInfo 宫格卡片信息
     */
    private void showGridCardInfoView(GridCardInfo gridCardInfo) {
        // Replies to getGridCardInfo with the block's card info, and does nothing if the control
        // is absent.
        CustomControl gridControl = this.getView().getControl("customcontrolap");
        if (gridControl == null) {
            return;
        }
        Map<String, Object> mapData = this.getCustomEventParams(EVENT_NAME_GET_GRID_CARD_INFO);
        mapData.put("data", gridCardInfo);
        gridControl.setData(mapData);
    }

    /**
     * 获取自定义事件参数
     *
     * @param eventName 事件名
     * @return 自定义事件参数
     */
    private Map<String, Object> getCustomEventParams(String eventName) {
        // Common envelope for every reply to the custom control. It always reports code 200 and
        // success true, and the event name lets the front end route the reply. times holds the
        // current milliseconds, so two identical replies still differ. pageStatus repeats the
        // isEditable result, which runs full validation each time.
        Map<String, Object> mapData = Maps.newHashMapWithExpectedSize(10);
        mapData.put("code", 200);
        mapData.put("success", true);
        mapData.put("eventName", eventName);
        mapData.put("eventStatus", "init");
        mapData.put("times", System.currentTimeMillis());
        mapData.put("pageStatus", "edit");
        if (!this.isEditable()) {
            mapData.put("pageStatus", "view");
        }
        return mapData;
    }

    /**
     * Editable requires three things: the page was not opened or forced into view mode, the user
     * holds the edit permission for online calibration, and full calibration validation reports no
     * errors. Because validation is re-run, a page that started in edit mode can turn read-only
     * later.
     */
    private boolean isEditable() {
        OnlineCalibrationFormService onlineCalibrationFormService =
            new OnlineCalibrationFormService();
        String pageStatus =
            (String)this.getView().getFormShowParameter().getCustomParam("pageStatus");
        if (HRStringUtils.equals(pageStatus, "view")) {
            return false;
        }
        boolean hasObjectPerm = ReviewPermUtils.getInstance().hasPerm("oatr_onlinecalibration", PermItemName.MODIFY.getId());
        if (!hasObjectPerm) {
            return false;
        }
        List<String> errorMsg = onlineCalibrationFormService.validateCalibrate(this);
        return errorMsg.isEmpty();
    }

    /**
     * Shows the filter panel inside customcontrolap. First it caches the employee ids of every
     * calibration row of the session, not just the listed rows, so the employee picker is limited
     * to session members. An existing panel is reused after its fieldFilter is refreshed. A stale
     * page id is dropped and a new panel is opened.
     */
    private void showFilterFlexView() {
        OnlineCalibrationQueryService onlineCalibrationQueryService =
            new OnlineCalibrationQueryService();
        // 缓存参与校准的人员id，用于过滤选项
        Object sessionIdObj = this.getView().getFormShowParameter().getCustomParam("calSessionId");
        if (sessionIdObj != null) {
            long sessionId = Long.parseLong(sessionIdObj.toString());
            DynamicObject[] onlineCalibrationData =
                onlineCalibrationQueryService.getOnlineCalibrationOriginalData(sessionId);
            List<Long> calibrationEmpIds = Arrays.stream(onlineCalibrationData)
                .map(data -> data.getLong("employee.id")).collect(Collectors.toList());
            this.getPageCache().put(CACHE_EMP_ID_OF_CALIBRATION,
                SerializationUtils.toJsonString(calibrationEmpIds));
        }
        if (this.getPageCache().get("filterFlexPageId") != null) {
            String filterFlexPageId = this.getPageCache().get("filterFlexPageId");
            IFormView filterView = this.getView().getView(filterFlexPageId);
            if (filterView != null) {
                Map<String, List<QFilter>> fieldFilter = this.getFieldF7Filter();
                filterView.getFormShowParameter().setCustomParam("fieldFilter",
                    SerializationUtils.serializeToBase64(fieldFilter));

                filterView.cacheFormShowParameter();
                this.getView().showForm(filterView.getFormShowParameter());
                return;
            }
            // The cached id no longer resolves to a view, so it is removed and a new panel is
            // created below.
            this.getPageCache().remove("filterFlexPageId");
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        // The new panel's page id is cached before it is shown. getListQueryFilters and the next
        // call to this method locate the panel through this id.
        String pageId = formShowParameter.getPageId();
        this.getPageCache().put("filterFlexPageId", pageId);
        formShowParameter.setFormId("oatr_onlinecalfilter");
        formShowParameter.setShowTitle(false);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("customcontrolap");
        Map<String, String> customParams = Maps.newHashMapWithExpectedSize(1);
        customParams.put("elementId", "calibrate-filter-container-" + this.getView().getPageId());
        formShowParameter.getOpenStyle().setCustParam(customParams);

        Map<String, List<QFilter>> fieldFilter = this.getFieldF7Filter();
        formShowParameter.setCustomParam("fieldFilter",
            SerializationUtils.serializeToBase64(fieldFilter));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 加载"查看人员介绍会"弹框（InContainer，每次都先关闭旧弹框再重新打开，并通过 calSessionId 传递校准会话）
     */
    private void showMeetingFlexView() {
        // Shows the meeting panel inside customcontrolap, read-only, always closing the previous
        // panel first. It passes the session id as a string, and sends no session id when the page
        // has none.
        Object sessionIdObj = this.getView().getFormShowParameter().getCustomParam("calSessionId");
        String calSessionId = sessionIdObj == null ? null : sessionIdObj.toString();
        // 若已打开过弹框，先关闭旧视图
        String oldPageId = this.getPageCache().get("meetingFlexPageId");
        if (oldPageId != null) {
            IFormView oldMeetingView = this.getView().getView(oldPageId);
            if (oldMeetingView != null) {
                oldMeetingView.close();
                this.getView().sendFormAction(oldMeetingView);
            }
            this.getPageCache().remove("meetingFlexPageId");
        }

        BillShowParameter formShowParameter = new BillShowParameter();
        String pageId = formShowParameter.getPageId();
        this.getPageCache().put("meetingFlexPageId", pageId);
        formShowParameter.setFormId("oatr_calibmetting_ly");
        formShowParameter.setStatus(OperationStatus.VIEW);

        formShowParameter.setShowTitle(false);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("customcontrolap");
        Map<String, String> customParams = Maps.newHashMapWithExpectedSize(1);
        customParams.put("elementId", "calibrate-meeting-container-" + this.getView().getPageId());
        formShowParameter.getOpenStyle().setCustParam(customParams);
        // 设置calSessionId到自定义参数
        if (calSessionId != null) {
            formShowParameter.setCustomParam("calSessionId", calSessionId);
        }
        this.getView().showForm(formShowParameter);
    }

    // f7 添加过滤条件，只能查看校准的人的数据
    private Map<String, List<QFilter>> getFieldF7Filter() {
        // Limits the employee picker in the filter panel to the cached session members. When
        // showFilterFlexView has not cached them, no picker restriction is added.
        Map<String, List<QFilter>> fieldFilter = Maps.newHashMapWithExpectedSize(2);
        String empIdOfCalibrationString = this.getPageCache().get(CACHE_EMP_ID_OF_CALIBRATION);
        if (!HRStringUtils.isEmpty(empIdOfCalibrationString)) {
            List<Long> empIds = (List<Long>)SerializationUtils.fromJsonString(empIdOfCalibrationString, List.class);
            fieldFilter.computeIfAbsent("employee", k -> Lists.newArrayListWithExpectedSize(1))
                    .add(new QFilter("id", "in", empIds));
        }
        return fieldFilter;
    }

    /**
     * Translates the filter panel's multi-select values into list filters, one "in" filter per
     * filled field. Selecting employees 11 and 12 gives QFilter("employee.id", "in", [11, 12]). In
     * reset mode every panel field is set to null and the list stays empty. Without a live panel
     * the list is also empty, so no client filters apply.
     */
    private List<QFilter> getListQueryFilters(String opName) {
        Map<String, String> filterFieldMapping = this.getFilterFieldMapping();
        List<QFilter> filters = Lists.newArrayListWithExpectedSize(filterFieldMapping.size());
        String filterFlexPageId = this.getPageCache().get("filterFlexPageId");
        IFormView filterView = this.getView().getView(filterFlexPageId);
        if (HRStringUtils.isEmpty(filterFlexPageId) || filterView == null) {
            return filters;
        }
        IDataModel filterModel = filterView.getModel();
        for (Map.Entry<String, String> entry : filterFieldMapping.entrySet()) {
            String filterField = entry.getKey();
            String listField = entry.getValue();
            if (StringUtils.equals(opName, OP_RESET_FILTER)) {
                filterModel.setValue(filterField, null);
                continue;
            }

            IDataEntityProperty property = filterModel.getProperty(filterField);
            // Only multi-select base data fields are turned into filters. Any other field type in
            // the mapping is ignored.
            if (!(property instanceof MulBasedataProp)) {
                continue;
            }

            DynamicObjectCollection baseDataCollection =
                (DynamicObjectCollection)filterModel.getValue(filterField);
            if (CollectionUtils.isEmpty(baseDataCollection)) {
                continue;
            }

            List<Long> baseDataIdList = Lists.newArrayListWithExpectedSize(baseDataCollection.size());
            for (DynamicObject baseData : baseDataCollection) {
                DynamicObject baseDataValue = baseData.getDynamicObject("fbasedataid");
                baseDataIdList.add(baseDataValue.getLong("id"));
            }
            filters.add(new QFilter(listField, "in", baseDataIdList));
        }
        return filters;
    }

    /**
     * Maps panel field keys to list field paths. The linked map keeps the order employee, then
     * admin org.
     */
    private Map<String, String> getFilterFieldMapping() {
        Map<String, String> filterFieldMapping = Maps.newLinkedHashMapWithExpectedSize(3);
        filterFieldMapping.put("employee", "employee.id");
        filterFieldMapping.put("adminorg", "reviewobject.adminorg.id");
        return filterFieldMapping;
    }

    /**
     * Returns the activity id from the show parameters as a Long, or null when it is absent.
     */
    private Long getActivityIdLong() {
        Object activityIdObj = this.getView().getFormShowParameter().getCustomParam("activityId");
        return activityIdObj != null ? Long.valueOf(activityIdObj.toString()) : null;
    }

    /**
     * 弹窗回调接口
     * <p>
     * 单人推荐入口，回调时关闭回调窗口
     * 单人推荐入口回调，调用批量推荐服务类，参数为只含一个人员的map
     * </p>
     *
     * @param event 弹窗事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // After a single-person recommend dialog closes, returned data is saved through the batch
        // service. Then the matching init flag is cleared and the client is asked to refresh, so
        // the grid reloads the new pool or echelon state. A dialog closed without a Map result
        // still triggers the refresh.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // 推荐到人才池
        if (HRStringUtils.equals(actionId, "recTalentPoolCloseCallback")) {
            Object returnData = event.getReturnData();
            if (returnData instanceof Map) {
                handleSingleToPoolCallback((Map<String, Object>)returnData);
            }
            this.getPageCache().put("isInitRecTalentPoolMap", null);
            this.getView().addClientCallBack("refreshData");
        }
        // 推荐到继任梯队
        if (HRStringUtils.equals(actionId, "recEchelonCloseCallback")) {
            Object returnData = event.getReturnData();
            if (returnData instanceof Map) {
                handleSingleToEchelonCallback((Map<String, Object>)returnData);
            }
            this.getPageCache().put("isInitRecEchelonMap", null);
            this.getView().addClientCallBack("refreshData");
        }
    }

    /**
     * The dialog returns the review object id and its entries. The id is parsed through
     * String.valueOf, so it may arrive as a number or a string. A null entry list means nothing to
     * save. The single person is wrapped in a one-entry map for the batch pool sync.
     */
    private void handleSingleToPoolCallback(Map<String, Object> data) {
        Long reviewObjId = Long.valueOf(String.valueOf(data.get("reviewobject")));
        List<Map<String, Object>> entryData = (List<Map<String, Object>>)data.get("entryData");
        if (entryData == null) {
            return;
        }
        Long activityId = this.getActivityIdLong();
        Map<Long, List<Map<String, Object>>> reviewObjEntryMap = new HashMap<>(1);
        reviewObjEntryMap.put(reviewObjId, entryData);
        new RecommendToPoolService().batchSyncToPoolData(activityId, reviewObjEntryMap);
    }

    /**
     * Same flow as the pool callback, but the entries are EchelonInfo items saved through the
     * batch echelon service.
     */
    private void handleSingleToEchelonCallback(Map<String, Object> data) {
        Long reviewObjId = Long.valueOf(String.valueOf(data.get("reviewobject")));
        List<EchelonInfo> entryData = (List<EchelonInfo>)data.get("entryData");
        if (entryData == null) {
            return;
        }
        Long activityId = this.getActivityIdLong();
        Map<Long, List<EchelonInfo>> reviewObjEchelonMap = new HashMap<>(1);
        reviewObjEchelonMap.put(reviewObjId, entryData);
        new ToEchelonQueryService().batchSaveToEchelon(activityId, reviewObjEchelonMap);
    }
}
