// Stand-in for the platform's form data model of a view: the model over the form's entity, its events go to the view's plug-ins.
package kd.bos.mvc.form;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormDataModel extends AbstractFormDataModel {

    public FormDataModel(String entityName) {
        super(entityName);
    }
}
