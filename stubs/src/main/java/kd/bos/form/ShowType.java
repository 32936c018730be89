// Stand-in for the platform's show type: how a form is opened (modal, new tab, inside a container...).
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, InContainer
}
