// Stand-in for the platform's client proxy service: actions sent to the browser are recorded on the view.
package kd.bos.form;

public interface IClientViewProxy {

    void addAction(String actionName, Object param);
}
