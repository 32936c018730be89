/*
 * Fills the header labels of a form from the parameters it was opened with, before data binding.
 * Every custom parameter whose key names a label sets that label's text. The status label is then
 * rewritten with the status display name and recoloured from the calibrate-session colour mapping.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;
import kd.tdc.oatr.common.utils.BillStatusColorEnum;
import kd.tdc.oatr.common.utils.BillStatusColorUtil;
import kd.tdc.oatr.common.utils.ReviewStatusColorMapping;

/**
 * description:环节标题展示
 */
public final class CalibrateSessionHeadPlugin extends HRDynamicFormBasePlugin{

    public static final String STATUS = "status";
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        //获取标签值
        writeLapsValue(formShowParameter.getCustomParams());
        //状态颜色
        String status = (String) formShowParameter.getCustomParam(STATUS);
        Label label = this.getView().getControl(STATUS);
        label.setText(CalibrateSessionStatusEnum.getName(status));
        // The colour entry is looked up by the same raw status code that named the label.
        BillStatusColorEnum billStatusColorEnum = ReviewStatusColorMapping.STATUS_CALIBRATE_SESSION_COLOR_MAP.get(status);
        this.getView().updateControlMetadata(STATUS, BillStatusColorUtil.getStatusColorMap(billStatusColorEnum));
    }

    private void writeLapsValue(Map<String, Object> customParams) {
        customParams.forEach(
                (key, labelValue) -> {
                    // 提供的值赋值
                    Label label = this.getView().getControl(key);
                    // Keys with no matching control are ignored, and empty values show as a dash.
                    if (!HRObjectUtils.isEmpty(label)) {
                        if (!HRObjectUtils.isEmpty(labelValue)) {
                            label.setText(labelValue.toString());
                        } else {
                            label.setText("-");
                        }
                    }
                });
    }

}
