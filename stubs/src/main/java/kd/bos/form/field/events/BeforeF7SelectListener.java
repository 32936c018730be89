// Stand-in for the platform's before-F7 listener.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    default void beforeF7Select(BeforeF7SelectEvent evt) {
    }
}
