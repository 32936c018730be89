// Stand-in for the platform's toolbar item listener: receives beforeItemClick (may cancel) and itemClick.
package kd.bos.form.control.events;

public interface ItemClickListener {

    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
