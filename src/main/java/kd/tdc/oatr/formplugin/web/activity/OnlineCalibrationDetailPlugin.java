/*
 * Shows the online calibration list for one calibration session inside this page's
 * onlinecalibrationflex container. After binding, it reads the session by its calSessionId
 * parameter. It adds the session's status and talent map key to the parameters handed to the list.
 * Once the session is going or ended, it also adds a column title built from the two axis
 * dimensions. On close, and again on page release, it frees the mutex lock held for this view.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.bussiness.domain.activity.service.CalibrateSessionQueryService;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;

/**
 * 在线校准对比页面（其中自定义参数）
 * 1、校准会话id
 *
 * 人才九宫图列名取校准会话中的横纵坐标信息
 */
public final class OnlineCalibrationDetailPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        this.loadOnlineCalibrationListView();
    }

    /**
     * 加载在线校准页签
     */
    private void loadOnlineCalibrationListView() {
        CalibrateSessionQueryService calSessionQueryService = new CalibrateSessionQueryService();

        ListShowParameter showListForm = ShowFormHelper.createShowListForm("oatr_onlinecalibration", true, 0, false);
        showListForm.getOpenStyle().setShowType(ShowType.InContainer);
        showListForm.getOpenStyle().setTargetKey("onlinecalibrationflex");
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // With no parameters, or no session id, the list is never shown and the container stays
        // empty.
        if(customParams.isEmpty()){
            return;
        }
        Object calSessionId = customParams.get("calSessionId");
        if(calSessionId == null){
            return;
        }
        // calSessionId may be a Long or text, since it is parsed from its string form.
        DynamicObject calibrateSession = calSessionQueryService.getCalibrateSession(Long.parseLong(calSessionId.toString()));
        String calibrateStatus = calibrateSession.getString("calibratestatus");
        String talentMapKey = calibrateSession.getString("talentmap");
        customParams.put("calibrateStatus", calibrateStatus);
        customParams.put("talentMapKey", talentMapKey);
        // 已开始或者已结束增加校准前落位列名
        if (HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.GOING.getCode())
                || HRStringUtils.equals(calibrateStatus, CalibrateSessionStatusEnum.END.getCode())) {
            String xDimName = HRDyObjectPropUtil.getName(calibrateSession.getDynamicObject("xaxisdim"));
            String yDimName = HRDyObjectPropUtil.getName(calibrateSession.getDynamicObject("yaxisdim"));
            String loadKDString = ResManager.loadKDString("{0}+{1}落位", "ReviewOnlineCalibrationList_0", "tdc-oatr-formplugin");
            // For example, x dimension "Performance" and y dimension "Potential" fill the template
            // as "Performance+Potential", followed by the template's trailing text.
            String columnName = MessageFormat.format(loadKDString, xDimName, yDimName);
            customParams.put("calibrateBeforeColumName", columnName);
        }
        // The list receives the session context through these parameters, and the session name
        // becomes its caption.
        showListForm.setCustomParams(customParams);
        showListForm.setCaption(calibrateSession.getString("name"));
        this.getView().showForm(showListForm);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        MutexHelper.release(this.getView());
        // Once the lock is freed, this page's id is returned to the parent.
        this.getView().returnDataToParent(this.getView().getPageId());
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Released here as well, so the lock is also freed when the page is released without going
        // through beforeClosed.
        MutexHelper.release(this.getView());
    }

}
