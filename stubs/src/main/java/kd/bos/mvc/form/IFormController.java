// Stand-in for the platform's form controller service: lets a plug-in have the view's listeners registered again.
package kd.bos.mvc.form;

public interface IFormController {

    /** Fires registerListener on the view's plug-ins again. */
    void registerListener();
}
