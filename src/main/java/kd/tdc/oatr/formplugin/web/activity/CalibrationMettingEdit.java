/*
 * Prepares the calibration meeting bill for the calibration session whose id arrives as the
 * calSessionId custom parameter. Before the form opens, it looks up an existing meeting for that
 * session and, if one is found, opens it for editing. Otherwise a new record is created, and
 * afterCreateNewData presets its session field.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.oatr.bussiness.domain.activity.service.ICalibrationMettingDomainService;

/**
 * 表单插件，校准会议基本信息录入
 */
public final class CalibrationMettingEdit  extends HRDataBaseEdit {


	@Override
	public void preOpenForm(PreOpenFormEventArgs args) {
		super.preOpenForm(args);
		BillShowParameter billShowParameter = (BillShowParameter) args.getSource();
		// 编辑下不设置默认值
		if (billShowParameter.getPkId() != null) {
			return;
		}
		Object sessionIdObj = billShowParameter.getCustomParam("calSessionId");
		if (sessionIdObj == null || HRStringUtils.isEmpty(sessionIdObj.toString())) {
			return;
		}
		Long calibrateSessionId = Long.parseLong(sessionIdObj.toString());
		// 根据绩效校准会话id查询绩效校准会议
		DynamicObject metting = ICalibrationMettingDomainService.getInstance()
				.queryByCalibrateSessionId("", calibrateSessionId);
		if (metting != null) {
			// Setting the key turns this open into an edit of the found meeting, so
			// afterCreateNewData then runs only when the session has no meeting yet.
			billShowParameter.setPkId(metting.getPkValue());
		}
		
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Object sessionIdObj = this.getView().getFormShowParameter().getCustomParam("calSessionId");
		if (sessionIdObj == null || HRStringUtils.isEmpty(sessionIdObj.toString())) {
			return;
		}
		// 设置绩效校准会话
		this.getModel().setValue("calibratesession", Long.parseLong(sessionIdObj.toString()));
		// Clears the changed flag, so that the preset session alone does not count as an unsaved
		// edit on the new record.
		this.getModel().setDataChanged(false);
	}
}
