// Stand-in for the platform's set-filter listener of a bill list control.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
