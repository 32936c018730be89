/*
 * Edit form for a review activity template. It stores a person-scope filter grid's condition as a
 * string in the field perscopefilter_tag and shows the template's review activities inside the
 * yyhdqd_flex container. The grid is initialized before binding, then filled from the stored
 * string and disabled after binding. Before save or submit, the grid's current condition is copied
 * back into the field.
 */
package kd.tdc.oatr.formplugin.web.activity.template;

import java.util.EventObject;

import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.oatr.formplugin.web.activity.ReviewActivityBillList;
import kd.tdc.oatr.formplugin.web.activity.ReviewActivityFilterGridCommon;

public final class ReviewActivityTplFilterGridEdit extends HRDataBaseEdit implements ReviewActivityFilterGridCommon
,ReviewActivityBillList{
    public static final String ACTIVITY_LIST_FLEX = "yyhdqd_flex";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String filterStr = getModel().getDataEntity().getString(getFilterGridStrTagKey());
        //设置筛选条件字符串为filtergrid控件赋值
        setFilterGridCondition(getView(), filterStr);
        //展示评议活动单据列表
        showReviewActivityBillList(getView());
        //禁用人员范围筛选 默认
        disablePersonScopeFilterGrid(getView());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The filter grid must be initialized here, before binding, because afterBindData then
        // writes the stored condition into it.
        initReviewPersonScopeFilterGrid(getView());

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Save || source instanceof Submit) {
            // 获取控件值
            String filterStr = getFilterConditionStr(getView());
            // Copied before the operation runs, so the saved record carries the grid's latest
            // condition. The field key matches getFilterGridStrTagKey.
            getModel().setValue("perscopefilter_tag", filterStr);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        Object source = afterDoOperationEventArgs.getSource();
        super.afterDoOperation(afterDoOperationEventArgs);
        // Donothing is checked first, so it never reaches the refresh branch. Other entity
        // operations reload the form only on success.
        if (source instanceof Donothing) {
            return;
        } else if (source instanceof DefaultEntityOperate) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                getView().invokeOperation("refresh");
            }
        }
    }

    @Override
    public String getContainerKey() {
        return ACTIVITY_LIST_FLEX;
    }

    @Override
    public String getListFilter() {
        long pk = getModel().getDataEntity().getLong("id");
        // An id of 0 marks a record not yet saved; the filter then uses -1 instead of 0, so the
        // list is not matched against a zero template id.
        if (pk == 0) {
            pk = -1;
        }
        QFilter qFilter = new QFilter("activitytemplate.id", "=", pk);
        // The list filter limits the activity list to activities whose activitytemplate is this
        // record, and is handed over as a serialized QFilter string.
        return qFilter.toSerializedString();
    }

    @Override
    public String getFilterGridControlKey() {
        return "reviewperscopefilterconf";
    }

    @Override
    public String getFilterGridStrTagKey() {
        return "perscopefilter_tag";
    }
}
