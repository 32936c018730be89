// Stand-in for the platform's hyperlink click listener of a list or grid control.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
