// Stand-in for the platform's base form control: key, view, visible/enable state and click listeners; builds controls from metadata.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {

    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("Label", "kd.bos.form.control.Label");
        TYPES.put("Button", "kd.bos.form.control.Button");
        TYPES.put("Toolbar", "kd.bos.form.control.Toolbar");
        TYPES.put("EntryGrid", "kd.bos.form.control.EntryGrid");
        TYPES.put("CardEntry", "kd.bos.form.cardentry.CardEntry");
        TYPES.put("BillList", "kd.bos.list.BillList");
        TYPES.put("TreeView", "kd.bos.form.control.TreeView");
        TYPES.put("CustomControl", "kd.bos.ext.form.control.CustomControl");
        TYPES.put("FilterGrid", "kd.bos.form.control.FilterGrid");
        TYPES.put("Image", "kd.bos.form.control.Image");
        TYPES.put("Vector", "kd.bos.form.control.Vector");
        TYPES.put("OperationColumn", "kd.bos.form.control.OperationColumn");
        TYPES.put("TextEdit", "kd.bos.form.field.TextEdit");
        TYPES.put("BasedataEdit", "kd.bos.form.field.BasedataEdit");
        TYPES.put("MulBasedataEdit", "kd.bos.form.field.MulBasedataEdit");
        TYPES.put("ComboEdit", "kd.bos.form.field.ComboEdit");
        TYPES.put("FieldEdit", "kd.bos.form.field.FieldEdit");
        TYPES.put("EmployeeEdit", "kd.bos.ext.hr.metadata.edit.EmployeeEdit");
    }

    protected String key;
    protected IFormView view;
    private Map<String, Object> decl = Collections.emptyMap();
    private boolean visible = true;
    private boolean enable = true;
    // per entry row state (a field inside an entry), row -> flag
    private final Map<Integer, Boolean> rowEnable = new HashMap<>();
    protected final List<ClickListener> clickListeners = new ArrayList<>();

    /** Makes the control declared under key: the class is picked by decl "type"; no or an unknown type gives a plain Control. */
    public static Control create(String key, Map<String, Object> decl, IFormView view) {
        Map<String, Object> d = decl == null ? new LinkedHashMap<>() : decl;
        Object type = d.get("type");
        String className = type == null ? null : TYPES.get(String.valueOf(type));
        Control control;
        if (className == null) {
            control = new Control();
        } else {
            try {
                control = (Control) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create control " + key + " of type " + type, e);
            }
        }
        control.setKey(key);
        control.setDecl(d);
        control.setView(view);
        return control;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The metadata declaration ({"type": ..., other attributes}). */
    public Map<String, Object> getDecl() {
        return decl;
    }

    public void setDecl(Map<String, Object> decl) {
        this.decl = decl == null ? Collections.emptyMap() : decl;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /** Enable state of this field in one entry row (falls back to the control's own state). */
    public boolean isEnable(int row) {
        return rowEnable.getOrDefault(row, enable);
    }

    public void setEnable(boolean enable, int row) {
        rowEnable.put(row, enable);
    }

    public void addClickListener(ClickListener listener) {
        addOnce(clickListeners, listener);
    }

    /** The user clicks the control: click(EventObject(this)) to every click listener. */
    public void fireClick() {
        EventObject evt = new EventObject(this);
        fire(clickListeners, l -> l.click(evt));
    }

    /** Adds a listener unless it is null or already there. */
    protected static <T> void addOnce(List<T> listeners, T listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Calls every listener, over a copy of the list (a listener may add others). */
    protected static <T> void fire(List<T> listeners, Consumer<T> call) {
        new ArrayList<>(listeners).forEach(call);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + key + "]";
    }
}
