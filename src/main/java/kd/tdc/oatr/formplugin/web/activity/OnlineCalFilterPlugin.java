/*
 * Runs the advanced distribution filter panel for online calibration, which acts on its parent
 * view. The fieldFilter parameter holds a Base64-serialized map from field key to extra QFilters.
 * registerListener attaches an F7 listener to each of those basedata fields. beforeF7Select
 * decodes the map again and adds that field's filters to its selection list. The query and reset
 * buttons trigger the parent's dofilter and resetfilter operations.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 在线校准 高级分布筛选插件
 */
public final class OnlineCalFilterPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {

    private static final String BTN_RESET = "btnreset";

    private static final String BTN_QUERY = "btnquery";

    private static final String OP_DO_FILTER = "dofilter";

    private static final String OP_RESET_FILTER = "resetfilter";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_RESET, BTN_QUERY);
        String fieldFilterString = (String) getView().getFormShowParameter().getCustomParam("fieldFilter");
        if (HRStringUtils.isEmpty(fieldFilterString)) {
            return;
        }
        // <字段，过滤条件>
        Map<String, List<QFilter>> fieldFilter = (Map<String, List<QFilter>>) SerializationUtils.deSerializeFromBase64(fieldFilterString);
        if (!CollectionUtils.isEmpty(fieldFilter)) {
            // Every key must name a basedata control on this form, because of the cast.
            fieldFilter.keySet().forEach(field -> ((BasedataEdit) this.getControl(field)).addBeforeF7SelectListener(this));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IFormView parentView = this.getView().getParentView();
        // Opened without a parent, the buttons have nothing to act on, so clicks are ignored.
        if (parentView == null) {
            return;
        }
        Control control = (Control) evt.getSource();
        String clickKey = control.getKey();
        switch (clickKey) {
            case BTN_QUERY: {
                parentView.invokeOperation(OP_DO_FILTER);
                // The operation runs on the parent view, so the parent's resulting changes are
                // sent to the client together with this click's response.
                this.getView().sendFormAction(parentView);
                break;
            }
            case BTN_RESET: {
                parentView.invokeOperation(OP_RESET_FILTER);
                this.getView().sendFormAction(parentView);
                break;
            }
            default: {
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propName = beforeF7SelectEvent.getProperty().getName();
        String fieldFilterString = (String) getView().getFormShowParameter().getCustomParam("fieldFilter");
        if (HRStringUtils.isEmpty(fieldFilterString)) {
            return;
        }
        // <字段，过滤条件>
        Map<String, List<QFilter>> fieldFilter = (Map<String, List<QFilter>>) SerializationUtils.deSerializeFromBase64(fieldFilterString);
        if (!CollectionUtils.isEmpty(fieldFilter)) {
            // Only fields named in the map got this listener, so the lookup finds their filter
            // list.
            List<QFilter> f7Filters = fieldFilter.get(propName);
            beforeF7SelectEvent.getCustomQFilters().addAll(f7Filters);
        }
    }
}
