/*
 * Default helpers of the collaborator editors for reading an entry grid: all rows, the selected
 * row indexes, a selection check with a tip, and the selected rows' data.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

public interface ReviewEntryGridCommon {

    /**
     * All rows of the entry, in row order.
     */
    default DynamicObject[] getEntryRow(IFormView view, String entryKey) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        if (rows == null) {
            return new DynamicObject[0];
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /**
     * Indexes of the rows selected in the entry grid; empty when none is selected.
     */
    default int[] getSelectRows(IFormView view, String entryKey) {
        EntryGrid entryGrid = view.getControl(entryKey);
        if (entryGrid == null || entryGrid.getSelectRows() == null) {
            return new int[0];
        }
        return entryGrid.getSelectRows();
    }

    /**
     * The selected row indexes; with no selection a tip asks the user to select rows and an empty
     * array is returned.
     */
    default int[] checkSelectAndGet(IFormView view, String entryKey) {
        int[] selectRows = getSelectRows(view, entryKey);
        if (selectRows.length == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行操作的数据。",
                    "ReviewEntryGridCommon_0", "tdc-oatr-formplugin", new Object[0]));
        }
        return selectRows;
    }

    /**
     * The data of the selected rows, in selection order; indexes outside the entry are skipped.
     */
    default DynamicObject[] getSelectRowDO(IFormView view, String entryKey) {
        int[] selectRows = getSelectRows(view, entryKey);
        DynamicObject[] allRows = getEntryRow(view, entryKey);
        return Arrays.stream(selectRows)
                .filter(row -> row >= 0 && row < allRows.length)
                .mapToObj(row -> allRows[row])
                .toArray(DynamicObject[]::new);
    }
}
