/*
 * Default helper of the pages that show the review activities belonging to their record (a review
 * plan, an activity template): the embedded activity list page opens in the implementer's
 * container, limited by the implementer's serialized filter.
 */
package kd.tdc.oatr.formplugin.web.activity;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public interface ReviewActivityBillList {

    /** The embedded activity list page (ReviewActivityListLayOutEdit). */
    String ACTIVITY_LIST_LAYOUT_FORM_ID = "oatr_reviewactivity_layout";

    /** Custom parameter carrying the serialized QFilter of the list. */
    String ACTIVITY_BILL_LIST_FILTER = "activity_bill_list_filter";

    /**
     * The container the list opens in.
     */
    String getContainerKey();

    /**
     * The serialized QFilter that picks the record's activities.
     */
    String getListFilter();

    /**
     * Opens the activity list in the container, limited to the record's activities.
     */
    default void showReviewActivityBillList(IFormView view) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(ACTIVITY_LIST_LAYOUT_FORM_ID);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(getContainerKey());
        showParameter.setCustomParam(ACTIVITY_BILL_LIST_FILTER, getListFilter());
        showParameter.setStatus(OperationStatus.VIEW);
        view.showForm(showParameter);
    }
}
