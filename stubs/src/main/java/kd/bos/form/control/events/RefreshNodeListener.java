// Stand-in for the platform's tree refresh listener: asked for a node's children.
package kd.bos.form.control.events;

public interface RefreshNodeListener {

    default void refreshNode(RefreshNodeEvent evt) {
    }
}
