/*
 * The batch confirm popup (oatr_batchconfirm) that AbstractBatchConfirmFormService opens: shows its
 * confirm question and the reasons of the records left out. As FinishCalibrateConfirmPlugin does,
 * a successful confirm returns iscofirm=true to the parent and closes; closing otherwise returns
 * nothing.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public final class BatchConfirmPlugin extends HRDynamicFormBasePlugin {
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        ((Label) this.getView().getControl("confirmmsg")).setText(parameter.getCustomParam("confirmmsg"));
        List<String> errors = parameter.getCustomParam("errormsgs");
        ((Label) this.getView().getControl("errormsgs")).setText(String.join("\n", errors));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (HRStringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "confirm")
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.getView().returnDataToParent(Collections.singletonMap("iscofirm", Boolean.TRUE));
            this.getView().close();
        }
    }
}
