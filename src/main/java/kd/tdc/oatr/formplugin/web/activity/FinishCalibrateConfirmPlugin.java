/*
 * Drives the confirm-finish-calibration dialog, which inherits Excel export from
 * FinishCalibrateCommonPlugin. After binding, each result label is filled from the custom
 * parameter with the same key. Three panels are hidden when their flag parameter is "0". When the
 * confirm operation succeeds, the dialog returns iscofirm=true to its parent and closes.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 处理完成校准，确认完成校准
 *
 */
public final class FinishCalibrateConfirmPlugin extends FinishCalibrateCommonPlugin {
	@Override
	public void afterBindData(EventObject evt) {
		super.afterBindData(evt);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// 页面数据回显
		setConfirmData(customParams);

		// 根据参数隐藏对应面板，参数为"0"时隐藏
		String isShowExt = (String) customParams.getOrDefault("isShowExt","1");
		if (HRStringUtils.equals(isShowExt, "0")){
			this.getView().setVisible(Boolean.FALSE, "flexpanelapext");
		}
		String isShowFit = (String) customParams.getOrDefault("isShowFit","1");
		if (HRStringUtils.equals(isShowFit, "0")){
			this.getView().setVisible(Boolean.FALSE, "flexpanelap4");
		}
		String isShowNotFit = (String) customParams.getOrDefault("isShowNotFit","1");
		if (HRStringUtils.equals(isShowNotFit, "0")){
			this.getView().setVisible(Boolean.FALSE, "flexpanelap5");
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String opKey = afterDoOperationEventArgs.getOperateKey();
		// Only a successful confirm closes the dialog; a failed one leaves it open.
		if (HRStringUtils.equals(opKey, "confirm") && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			Map<String,Object> result = new HashMap<>(3);
			result.put("iscofirm",Boolean.TRUE);
			// The data is returned before closing, so the parent receives the iscofirm flag when
			// this view closes.
			this.getView().returnDataToParent(result);
			this.getView().close();
		}
	}

	/**
	 * Label keys match parameter keys one to one, and every value must be passed as a String. All
	 * eight labels are set whichever panels are hidden.
	 */
	private void setConfirmData(Map<String, Object> customParams) {
		String allNum = (String) customParams.get("lbl_allnum");
		Label allNumLbl = (Label) this.getView().getControl("lbl_allnum");
		allNumLbl.setText(allNum);
		String fitNumExt = (String) customParams.get("lbl_fitnumext");
		Label fitNumExtLbl = (Label) this.getView().getControl("lbl_fitnumext");
		fitNumExtLbl.setText(fitNumExt);
		String fitExt = (String) customParams.get("lbl_fitext");
		Label fitExtLbl = (Label) this.getView().getControl("lbl_fitext");
		fitExtLbl.setText(fitExt);

		String fitNum = (String) customParams.get("lbl_fitnum");
		Label fitNumLbl = (Label) this.getView().getControl("lbl_fitnum");
		fitNumLbl.setText(fitNum);
		String fit = (String) customParams.get("lbl_fit");
		Label fitLbl = (Label) this.getView().getControl("lbl_fit");
		fitLbl.setText(fit);
		String noFitNum = (String) customParams.get("lbl_nofitnum");
		Label noFitNumLbl = (Label) this.getView().getControl("lbl_nofitnum");
		noFitNumLbl.setText(noFitNum);
		String noFit = (String) customParams.get("lbl_nofit");
		Label noFitLbl = (Label) this.getView().getControl("lbl_nofit");
		noFitLbl.setText(noFit);
		String finalStr = (String) customParams.get("lbl_final");
		Label finalLbl = (Label) this.getView().getControl("lbl_final");
		finalLbl.setText(finalStr);
	}
}
