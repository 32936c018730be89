// Stand-in for the platform's field editor control: must-input flag, the field's property and its edit check.
package kd.bos.form.field;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private boolean mustInput;

    /** The edited field: its name is the control key. */
    public String getFieldKey() {
        return getKey();
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The field's property in the view's model; null when the model does not declare it. */
    public IDataEntityProperty getProperty() {
        if (view == null || view.getModel() == null) {
            return null;
        }
        return view.getModel().getProperty(getFieldKey());
    }

    /** Whether the user may edit the field now: enabled, and the form is not opened for viewing. */
    public boolean checkEditFieldStatus() {
        if (!isEnable()) {
            return false;
        }
        FormShowParameter param = view == null ? null : view.getFormShowParameter();
        return param == null || param.getStatus() != OperationStatus.VIEW;
    }
}
