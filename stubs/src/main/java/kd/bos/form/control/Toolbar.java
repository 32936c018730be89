// Stand-in for the platform's toolbar control: item click listeners, fired before/after an item click.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        if (listener != null && !itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    public List<ItemClickListener> getItemClickListeners() {
        return new ArrayList<>(itemClickListeners);
    }

    /** The user clicks an item: beforeItemClick to every listener (false if one cancels), then itemClick. */
    public boolean fireItemClick(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        for (ItemClickListener listener : getItemClickListeners()) {
            listener.beforeItemClick(before);
            if (before.isCancel()) {
                return false;
            }
        }
        ItemClickEvent evt = new ItemClickEvent(this, itemKey);
        for (ItemClickListener listener : getItemClickListeners()) {
            listener.itemClick(evt);
        }
        return true;
    }
}
