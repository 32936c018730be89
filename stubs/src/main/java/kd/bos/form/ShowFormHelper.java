// Stand-in for the platform's show-form helper: builds the parameter of a list picker (F7) over an entity.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_listf7");
        param.setBillFormId(formId);
        param.setMultiSelect(isMultiSelect);
        param.setLookUp(true);
        param.getOpenStyle().setShowType(ShowType.Modal);
        return param;
    }

    /** f7Style and showApproved do not change the stand-in's list. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style, boolean showApproved) {
        return createShowListForm(formId, isMultiSelect);
    }
}
