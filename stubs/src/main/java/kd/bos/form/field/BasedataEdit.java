// Stand-in for the platform's base data (F7) field editor: its filters and F7 listeners; click opens the picker, selectF7 is the user's pick.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.host.Meta;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {

    private List<QFilter> qFilters = new ArrayList<>();
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    private IFormView f7View;

    public void setQFilter(QFilter filter) {
        qFilters = new ArrayList<>();
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addOnce(beforeF7SelectListeners, listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        addOnce(afterF7SelectListeners, listener);
    }

    protected boolean isMultiSelect() {
        return false;
    }

    /** The referenced entity: the declaration's "ref", else the field's "ref" in the form's metadata (entry fields included). */
    public String getRefEntity() {
        Object declared = getDecl().get("ref");
        if (declared != null) {
            return String.valueOf(declared);
        }
        Meta meta = declaring();
        return meta == null ? null : meta.findField(getFieldKey()).ref;
    }

    /** The entry holding this field, null for a header field. */
    public String getEntryKey() {
        Meta meta = declaring();
        return meta == null ? null : meta.getEntryOf(getFieldKey());
    }

    /** The first metadata declaring this field, entry fields included: the view's form's, else its entity's; null if none. */
    private Meta declaring() {
        if (view == null || view.getFormShowParameter() == null || view.getFormShowParameter().getFormId() == null) {
            return null;
        }
        Meta form = Meta.of(view.getFormShowParameter().getFormId());
        if (form.findField(getFieldKey()) != null) {
            return form;
        }
        Meta entity = Meta.of(form.getEntity());
        return entity.findField(getFieldKey()) != null ? entity : null;
    }

    private int currentRow(IDataModel model) {
        String entryKey = getEntryKey();
        return entryKey == null || model == null ? -1 : model.getEntryCurrentRowIndex(entryKey);
    }

    /**
     * The user opens the picker: beforeF7Select to every listener (may cancel or add filters); then the
     * picker list of the referenced entity opens as a child form with the control's and the listeners' filters.
     */
    public void click() {
        ListShowParameter param = ShowFormHelper.createShowListForm(getRefEntity(), isMultiSelect());
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, getProperty(), param);
        fire(beforeF7SelectListeners, l -> l.beforeF7Select(evt));
        if (evt.isCancel()) {
            return;
        }
        List<QFilter> filters = new ArrayList<>(param.getListFilterParameter().getQFilters());
        filters.addAll(qFilters);
        filters.addAll(evt.getCustomQFilters());
        param.getListFilterParameter().setQFilters(filters);
        f7View = null;
        if (view != null) {
            view.showForm(param);
            if (view instanceof FormView && !((FormView) view).getChildren().isEmpty()) {
                List<FormView> children = ((FormView) view).getChildren();
                f7View = children.get(children.size() - 1);
            }
        }
    }

    /**
     * The user picks rows in the picker: the field takes them (the current entry row for an entry field),
     * the picker closes, then afterF7Select to every listener.
     */
    public void selectF7(Object... pks) {
        IDataModel model = view.getModel();
        Object value = isMultiSelect() ? pks : (pks == null || pks.length == 0 ? null : pks[0]);
        int row = currentRow(model);
        if (row >= 0) {
            model.setValue(getFieldKey(), value, row);
        } else {
            model.setValue(getFieldKey(), value);
        }
        if (f7View != null) {
            IFormView picker = f7View;
            f7View = null;
            picker.close();
        }
        AfterF7SelectEvent evt = new AfterF7SelectEvent(this);
        fire(afterF7SelectListeners, l -> l.afterF7Select(evt));
    }
}
