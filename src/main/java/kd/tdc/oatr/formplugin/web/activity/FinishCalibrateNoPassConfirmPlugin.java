/*
 * Shows in nopasslbl how many people failed the finish-calibration check, and inherits Excel
 * export of their details from FinishCalibrateCommonPlugin.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.text.MessageFormat;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;

/**
 * 处理完成校准，查看校准不通过
 *
 */
public final class FinishCalibrateNoPassConfirmPlugin extends FinishCalibrateCommonPlugin {


	@Override
	public void afterBindData(EventObject evt) {
		super.afterBindData(evt);
		Label noPassLbl = (Label) this.getView().getControl("nopasslbl");
		String noPassTips = ResManager.loadKDString("操作失败，校验不通过的人数：{0}", "FinishCalibrateNoPassConfirmPlugin_0", "tdc-oatr-formplugin");
		String noPassNum = (String) this.getView().getFormShowParameter().getCustomParam("noPassNum");
		// noPassNum must be a string; for example, "3" fills {0}, so the localized message ends in
		// 3.
		noPassLbl.setText(MessageFormat.format(noPassTips, noPassNum));
	}
}
