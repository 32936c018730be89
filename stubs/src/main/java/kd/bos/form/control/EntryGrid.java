// Stand-in for the platform's entry grid: selected rows, row click and cell packaging listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.events.PackageDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();

    /** The entry this grid shows: its key. */
    public String getEntryKey() {
        return getKey();
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** Selects the given rows (display only: no event, the model's current row is unchanged). */
    public void selectRows(int... rows) {
        selectRows = rows == null ? new int[0] : rows.clone();
    }

    public void addRowClickListener(RowClickEventListener listener) {
        if (listener != null && !rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    public void addPackageDataListener(PackageDataListener listener) {
        if (listener != null && !packageDataListeners.contains(listener)) {
            packageDataListeners.add(listener);
        }
    }

    /** The user clicks a row: it becomes the selected and current row, then entryRowClick to every listener. */
    public void fireRowClick(int row) {
        if (row >= 0) {
            selectRows = new int[] {row};
            if (view != null && view.getModel() != null) {
                view.getModel().setEntryCurrentRowIndex(getEntryKey(), row);
            }
        }
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(evt);
        }
    }

    @Override
    public String toString() {
        return super.toString() + Arrays.toString(selectRows);
    }
}
