// Stand-in for the platform's image control: the url set is not kept (nothing reads it).
package kd.bos.form.control;

public class Image extends Control {

    public void setUrl(String url) {
    }
}
