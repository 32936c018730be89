package kd.tdc.oatr.formplugin.web.activity;

import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityQueryService;

/**
 * Opens the collaborator popup modally for a review activity, from any form view that implements
 * this interface. The popup appears only when the activity's collaboratornum is above zero. Its
 * caption joins the activity name and a localized collaborator label with an underscore, e.g. "Q3
 * Review" gives "Q3 Review_" plus that label.
 */
public interface CollaboratorsPopup {
    default void showCollaboratorPopForm(IFormView formView, long activityId) {
        DynamicObject reviewActivity = new ReviewActivityQueryService().getReviewActivity(activityId);
        String activityName = reviewActivity.getString("name");
        int collaboratorsCount = reviewActivity.getInt("collaboratornum");
        if (collaboratorsCount > 0) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("oatr_collaboratorpopup");
            // Boxed to Long, which CollaboratorPopupPlugin reads back as its activity id.
            formShowParameter.setCustomParam("reviewactivity", activityId);
            String caption = new StringJoiner("_").add(activityName).add(ResManager.loadKDString("协作人", "CollaboratorsPopup_0", "tdc-oatr-formplugin")).toString();
            formShowParameter.setCaption(caption);
            formView.showForm(formShowParameter);
        }
    }
}
