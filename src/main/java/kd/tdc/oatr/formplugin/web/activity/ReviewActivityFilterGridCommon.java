/*
 * Shares the handling of the included-persons filter grid among forms that implement this
 * interface. Each implementer names its grid control through getFilterGridControlKey and may name
 * the field holding the saved condition through getFilterGridStrTagKey. The grid is first bound to
 * the person-filter entity with the configured field keys, then filled from a JSON string and read
 * back as JSON for saving. A label shows whether the person scope may be adjusted.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.application.service.ReviewPersonScopeConfigApplicationService;

import org.apache.commons.lang3.StringUtils;

public interface ReviewActivityFilterGridCommon {

    String REVIEW_PER_SCOPE_FILTER = "reviewperscopefilter";//包含人员筛选

    String PERSON_SCOPE_CTL_STG_LABEL = "personscopectlstg_label";//人员筛选管控策略

    String REFRESH_TMP_VECTOR = "refreshtmp_vectorap";

    /**
     * 初始化 人员筛选条件 筛选组件
     *
     * @param formView
     */
    default void initReviewPersonScopeFilterGrid(IFormView formView) {
        // Uses the implementer's grid key; the overload lets a form initialize a different grid
        // control.
        initReviewPersonScopeFilterGrid(formView, getFilterGridControlKey());
    }

    /**
     * 初始化 人员筛选条件 筛选组件
     *
     * @param formView
     */
    default void initReviewPersonScopeFilterGrid(IFormView formView, String filterGridApKey) {
        FilterGrid filterGrid = formView.getControl(filterGridApKey);
        // Entity and field keys are set on every call, so repeating the initialization resets the
        // grid to the configured field list.
        filterGrid.setEntityNumber("oatr_reviewpersonfilter");
        // 筛选字段配置
        ReviewPersonScopeConfigApplicationService service = new ReviewPersonScopeConfigApplicationService();
        List<String> filterKeys = service.getFilterKeys();
        filterGrid.setFilterFieldKeys(filterKeys);
    }

    String getFilterGridControlKey();

    /**
     * 初始化包含人员筛选组件
     * 查看状态下禁用该组件
     */
    default void disablePersonScopeFilterGrid(IFormView formView) {
        // Initializes the grid first, then disables it only when the form was opened in VIEW
        // status; other statuses leave it editable.
        initReviewPersonScopeFilterGrid(formView, getFilterGridControlKey());
        OperationStatus status = formView.getFormShowParameter().getStatus();
        if (status == OperationStatus.VIEW) {
            formView.setEnable(Boolean.FALSE, getFilterGridControlKey());
        }
    }

    /**
     * Null by default; implementers that restore a saved condition override it with the name of
     * their data field.
     */
    default String getFilterGridStrTagKey() {
        return null;
    }

    /**
     * 根据字符串，转换成 数值存放到grid中
     *
     * @param formView
     * @param filterStr
     */
    default void setFilterGridCondition(IFormView formView, String filterStr) {
        if (StringUtils.isNotEmpty(filterStr)) {
            // A non-empty string is parsed as JSON; if parsing yields null, the grid keeps its
            // current condition.
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
            if (filterCondition != null) {
                FilterGrid filterGrid = formView.getControl(getFilterGridControlKey());
                filterGrid.SetValue(filterCondition);
            }
        } else {
            FilterGrid filterGrid = formView.getControl(getFilterGridControlKey());
            // Null or empty input resets the grid to an empty condition, so no earlier condition
            // stays visible.
            filterGrid.SetValue(new FilterCondition());
        }
    }

    /**
     * 获取 FilterGrid 存放到表中的条件
     *
     * @param formView
     * @return
     */
    default String getFilterConditionStr(IFormView formView) {
        // Inverse of setFilterGridCondition: the grid's current condition as JSON, ready to store
        // and later restore.
        return SerializationUtils.toJsonString(getFilterCondition(formView));
    }

    /**
     * 读取筛选条件
     *
     * @param formView
     * @return
     */
    default FilterCondition getFilterCondition(IFormView formView) {
        FilterGrid filterGrid = formView.getControl(getFilterGridControlKey());
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
        return filterGridState.getFilterCondition();
    }

    /**
     * 展示人员筛选条件管控策略
     *
     * @param formView
     * @param ctlStgLabelValue
     */
    default void setPersonScopeCtlStgLabelValue(IFormView formView, String ctlStgLabelValue) {
        Label control = formView.getControl(PERSON_SCOPE_CTL_STG_LABEL);
        // An empty value blanks the label; "1" shows the not-adjustable text, and any other
        // non-empty value shows the adjustable text.
        if (HRStringUtils.isEmpty(ctlStgLabelValue)) {
            control.setText("");
        } else if ("1".equals(ctlStgLabelValue)) {//不允许调整
            control.setText(ResManager.loadKDString("不允许调整", "ReviewActivityFilterGridCommon_0", "tdc-oatr-formplugin", new Object[0]));
        } else {//允许调整
            control.setText(ResManager.loadKDString("允许调整", "ReviewActivityFilterGridCommon_1", "tdc-oatr-formplugin", new Object[0]));
        }
    }

}
