/*
 * Adds a button to the calibration meeting layout view that opens the meeting edit bill in a new
 * main tab. The click handler passes this view's calSessionId parameter on as text. The edit form
 * then opens either the session's existing meeting or a new one.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 表单插件，校准会议布置查看页面
 *
 */
public final class CalibrationMettingLyPlugin  extends HRDynamicFormBasePlugin {

	private static final String KEY_OPEN_EDIT_PAGE = "openeditpage";
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(KEY_OPEN_EDIT_PAGE);
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		if (HRStringUtils.equals(control.getKey(), KEY_OPEN_EDIT_PAGE)) {
			this.openCalibrationMettingPage();
		}
	}

	/**
	 * 打开绩效校准会议编辑页面
	 */
	private void openCalibrationMettingPage() {
		Object sessionIdObj = this.getView().getFormShowParameter().getCustomParam("calSessionId");
		// Without a session id the button does nothing, because the edit form could not tie the
		// meeting to a session.
		if (sessionIdObj == null || HRStringUtils.isEmpty(sessionIdObj.toString())) {
			return;
		}
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId("oatr_calibrationmetting");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// Passed as a string, which the edit form reads back through toString.
		showParameter.setCustomParam("calSessionId", sessionIdObj.toString());
		this.getView().showForm(showParameter);
	}
}
