/*
 * Dialog page for one key event. In edit status it fills date, name and description from the
 * custom params the opener passed, and it stamps the current user and the current time as modifier
 * and modify date. After any operation it sends its whole data entity, plus the row number it was
 * given, back to the parent form.
 */
package kd.tdc.oatr.formplugin.web.reviewplan;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 关键事件编辑页面插件
 */
public final class KeyEventPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 将关键事件数据返回给父表单
        Map<String, Object> toParentData = Maps.newHashMapWithExpectedSize(2);
        // 获取传入参数
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        toParentData.put("key_event_data", this.getModel().getDataEntity());
        // The row number comes back unchanged, so the parent can tell a new event (-1) from the
        // row it opened for editing.
        toParentData.put("key_event_entry_row", showParameter.getCustomParam("key_event_entry_row"));
        // Data is returned after every completed operation, whatever its operation key.
        this.getView().returnDataToParent(toParentData);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取传入参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 设置页面数据
        if ((OperationStatus.EDIT == formShowParameter.getStatus())) {
            // Only edit status fills the fields; in any other status the dialog opens empty and
            // the modifier fields stay unset.
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            this.getModel().setValue("eventdate", customParams.get("eventdate"));
            this.getModel().setValue("eventname", customParams.get("eventname"));
            this.getModel().setValue("eventdesc", customParams.get("eventdesc"));
            this.getModel().setValue("eventmodify", RequestContext.get().getCurrUserId());
            this.getModel().setValue("eventmodifydate", new Date());
        }
    }

}
