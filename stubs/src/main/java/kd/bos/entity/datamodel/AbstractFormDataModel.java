// Stand-in for the platform's form data model: one data entity of the form's entity, field values, entry rows and their events.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class AbstractFormDataModel implements IDataModel {

    private final String entityName;
    private DynamicObject dataEntity;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;

    protected AbstractFormDataModel(String entityName) {
        this.entityName = entityName;
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** An empty new record of the entity (the data layer fills declared entries and defaults). */
    public void createNewData() {
        setDataEntity(BusinessDataServiceHelper.newDynamicObject(entityName));
    }

    /** Puts a (loaded) record under the model. */
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        if (dataEntity == null) {
            createNewData();
        }
        return dataEntity;
    }

    /**
     * The includeEntry flag is ignored in this stub, which always returns the whole record with
     * its entry rows; in the platform, passing false can give the record without its entry rows
     * loaded.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return getDataEntity();
    }

    // ---- fields

    @Override
    public Object getValue(String name) {
        String entry = entryOf(name);
        if (entry == null) {
            return getDataEntity().get(name);
        }
        DynamicObject row = rowOrNull(entry, getEntryCurrentRowIndex(entry));
        return row == null ? null : row.get(name);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        String entry = entryOf(name, rowIndex);
        if (entry == null) {
            return getDataEntity().get(name);
        }
        DynamicObject row = rowOrNull(entry, rowIndex);
        return row == null ? null : row.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        String entry = entryOf(name);
        if (entry == null) {
            setOn(getDataEntity(), name, value, -1);
            return;
        }
        int row = getEntryCurrentRowIndex(entry);
        DynamicObject target = rowOrNull(entry, row);
        if (target != null) {
            setOn(target, name, value, row);
        }
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        String entry = entryOf(name, rowIndex);
        if (entry == null) {
            setOn(getDataEntity(), name, value, -1);
            return;
        }
        DynamicObject target = rowOrNull(entry, rowIndex);
        if (target == null) {
            throw new IndexOutOfBoundsException("entry " + entry + " has no row " + rowIndex);
        }
        setOn(target, name, value, rowIndex);
    }

    private void setOn(DynamicObject target, String name, Object value, int rowIndex) {
        Object oldValue = target.get(name);
        target.set(name, value);
        if (isIniting()) {
            return;
        }
        Object newValue = target.get(name);
        dataChanged = true;
        target.getDataEntityState().setBizChanged(name, true);
        if (same(oldValue, newValue)) {
            return;
        }
        ChangeData change = new ChangeData(rowIndex, oldValue, newValue);
        PropertyChangedArgs args = new PropertyChangedArgs(this, getProperty(name), new ChangeData[]{change});
        fire(l -> l.propertyChanged(args));
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b || isBlank(a) && isBlank(b);
        }
        if (a instanceof Collection || b instanceof Collection) {
            return false;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            Object pa = ((DynamicObject) a).getPkValue();
            Object pb = ((DynamicObject) b).getPkValue();
            return a == b || pa != null && !"0".equals(String.valueOf(pa)) && String.valueOf(pa).equals(String.valueOf(pb));
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    private static boolean isBlank(Object v) {
        return v == null || "".equals(v);
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        IDataEntityProperty p = getDataEntity().getDynamicObjectType().getProperties().get(name);
        if (p != null) {
            return p;
        }
        for (EntryProp entry : entryProps()) {
            IDataEntityProperty inner = entry.getDynamicCollectionItemPropertyType().getProperties().get(name);
            if (inner != null) {
                return inner;
            }
        }
        return new TextProp(name);
    }

    /** The entry declaring the field, or null for a header (or unknown) field. */
    private String entryOf(String name) {
        if (name == null || getDataEntity().getDynamicObjectType().getProperties().containsKey(name)) {
            return null;
        }
        for (EntryProp entry : entryProps()) {
            if (entry.getDynamicCollectionItemPropertyType().getProperties().containsKey(name)) {
                return entry.getName();
            }
        }
        return null;
    }

    /** As entryOf; an unknown field set with a row index goes to the form's only entry. */
    private String entryOf(String name, int rowIndex) {
        String entry = entryOf(name);
        if (entry != null || rowIndex < 0 || getDataEntity().getDynamicObjectType().getProperties().containsKey(name)) {
            return entry;
        }
        List<EntryProp> entries = entryProps();
        return entries.size() == 1 ? entries.get(0).getName() : null;
    }

    /** The entries the record's type declares. */
    private List<EntryProp> entryProps() {
        List<EntryProp> entries = new ArrayList<>();
        for (IDataEntityProperty prop : getDataEntity().getDynamicObjectType().getProperties()) {
            if (prop instanceof EntryProp) {
                entries.add((EntryProp) prop);
            }
        }
        return entries;
    }

    private DynamicObject rowOrNull(String entry, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    private EntryProp entryProp(String entryKey) {
        IDataEntityProperty p = getDataEntity().getDynamicObjectType().getProperties().get(entryKey);
        if (p instanceof EntryProp) {
            return (EntryProp) p;
        }
        return new EntryProp(entryKey, getEntryEntity(entryKey).getDynamicObjectType());
    }

    // ---- entries

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObjectCollection rows = getDataEntity().getDynamicObjectCollection(entryKey);
        if (rows == null) {
            throw new IllegalArgumentException("no entry " + entryKey + " on " + entityName + " (declare it in the metadata)");
        }
        return rows;
    }

    /** Same as getEntryEntity. */
    public DynamicObjectCollection getEntityEntity(String entryKey) {
        return getEntryEntity(entryKey);
    }

    /** The rows are the model's own objects: nothing to copy back. */
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public void updateCache() {
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryEntity(entryKey).size();
        Integer row = currentRows.get(entryKey);
        if (row == null || row >= size) {
            return size > 0 ? 0 : -1;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int createNewEntryRow(String entryKey, int rowIndex, DynamicObject rowData) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = rowData;
        if (row == null) {
            row = rows.addNew();
            rows.remove(rows.size() - 1);
        }
        int index = rowIndex >= 0 && rowIndex <= rows.size() ? rowIndex : rows.size();
        rows.add(index, row);
        rowsAdded(entryKey, new RowDataEntity[]{new RowDataEntity(index)});
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        return addRows(entryKey, rowCount, null);
    }

    /** One row per value of the setter's columns; the values are written without propertyChanged. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        return addRows(entryKey, setter.getCount(), setter);
    }

    private int[] addRows(String entryKey, int rowCount, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[rowCount];
        RowDataEntity[] added = new RowDataEntity[rowCount];
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = rows.addNew();
            indexes[i] = rows.size() - 1;
            if (setter != null) {
                for (String field : setter.getColumns().keySet()) {
                    if (i < setter.getColumns().get(field).size()) {
                        row.set(field, setter.getValue(field, i));
                    }
                }
            }
            added[i] = new RowDataEntity(indexes[i]);
        }
        if (rowCount > 0) {
            rowsAdded(entryKey, added);
        }
        return indexes;
    }

    private void rowsAdded(String entryKey, RowDataEntity[] added) {
        currentRows.put(entryKey, added[added.length - 1].getRowIndex());
        changed();
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(this, entryProp(entryKey), added);
        fire(l -> l.afterAddRow(args));
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[]{rowIndex});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = Arrays.stream(rowIndexes).filter(i -> i >= 0 && i < rows.size()).distinct().sorted().toArray();
        if (sorted.length == 0) {
            return;
        }
        int current = getEntryCurrentRowIndex(entryKey);
        int below = 0;
        boolean currentDeleted = false;
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
            if (sorted[i] < current) {
                below++;
            } else if (sorted[i] == current) {
                currentDeleted = true;
            }
        }
        int newCurrent = currentDeleted ? Math.min(current - below, rows.size() - 1) : current - below;
        currentRows.put(entryKey, rows.isEmpty() ? -1 : Math.max(newCurrent, 0));
        changed();
        AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(this, entryProp(entryKey));
        fire(l -> l.afterDeleteRow(args));
    }

    /** Calls every listener, over a copy of the list (a listener may add others). */
    private void fire(Consumer<IDataModelChangeListener> call) {
        new ArrayList<>(listeners).forEach(call);
    }

    /** Clears the entry (no row events). */
    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (!rows.isEmpty()) {
            changed();
        }
        rows.clear();
        currentRows.remove(entryKey);
    }

    // ---- state

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    public boolean isIniting() {
        return initDepth > 0;
    }

    /** A change of the data outside beginInit/endInit marks the model changed. */
    private void changed() {
        if (!isIniting()) {
            dataChanged = true;
        }
    }
}
