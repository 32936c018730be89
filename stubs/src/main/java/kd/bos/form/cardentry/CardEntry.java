// Stand-in for the platform's card entry: an entry grid whose rows are cards, with per-row child visibility.
package kd.bos.form.cardentry;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    // row -> child control key -> visible
    private final Map<Integer, Map<String, Boolean>> childVisible = new HashMap<>();

    public void setChildVisible(Boolean visible, int row, String... keys) {
        Map<String, Boolean> rowState = childVisible.computeIfAbsent(row, r -> new HashMap<>());
        for (String childKey : keys) {
            rowState.put(childKey, Boolean.TRUE.equals(visible));
        }
    }

    /** Visible unless set otherwise for that row. */
    public boolean isChildVisible(int row, String childKey) {
        Map<String, Boolean> rowState = childVisible.get(row);
        return rowState == null || rowState.getOrDefault(childKey, Boolean.TRUE);
    }
}
