/*
 * Fills the included-persons filter grid on the review-activity form: the grid is configured
 * before binding, loaded afterwards from the perscopefilter_tag JSON field, and disabled when
 * personscopectlstg is "1".
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @description 评估活动   包含人员
 */

public final class ReviewActivityFilterGridEdit extends HRDataBaseEdit implements ReviewActivityFilterGridCommon{

    public ReviewActivityFilterGridEdit() {

    }

    /**
     * 绑定数据前（表单布局后）
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // The entity and field keys must be set before data binds, so afterBindData can load the
        // stored condition into the grid.
        initReviewPersonScopeFilterGrid(getView());
    }

    /**
     * 数据绑定完成后
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();

        //filter
        String filterStr = dataEntity.getString(getFilterGridStrTagKey());
        // A null or empty stored string leaves an empty condition in the grid.
        setFilterGridCondition(getView(), filterStr);

        //管控策略 为 不允许编辑则 禁用组件
        String ctlStg = dataEntity.getString("personscopectlstg");
        // Any other strategy value keeps the grid editable here.
        if ("1".equals(ctlStg)) {
            getView().setEnable(Boolean.FALSE, this.getFilterGridControlKey());
        }


    }

    @Override
    public String getFilterGridControlKey() {
        return REVIEW_PER_SCOPE_FILTER;
    }

    @Override
    public String getFilterGridStrTagKey() {
        return "perscopefilter_tag";
    }


}
