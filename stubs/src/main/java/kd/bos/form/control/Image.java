// Stand-in for the platform's image control: keeps the image url shown.
package kd.bos.form.control;

public class Image extends Control {

    public void setUrl(String url) {
    }
}
