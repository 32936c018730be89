// Stand-in for the platform's list show parameter: opens a list of billFormId (formId: the list form), optionally as a lookup.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean lookUp;
    private boolean multiSelect = true;
    private List<Object> selectedRows = new ArrayList<>();

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }

    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }

    public void setListFilterParameter(ListFilterParameter p) {
        this.listFilterParameter = p == null ? new ListFilterParameter() : p;
    }

    public boolean isLookUp() { return lookUp; }
    public void setLookUp(boolean lookUp) { this.lookUp = lookUp; }
    public boolean isMultiSelect() { return multiSelect; }
    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }

    // Primary keys selected when the list opens.
    public List<Object> getSelectedRows() { return selectedRows; }

    public void setSelectedRows(Object[] pks) {
        this.selectedRows = pks == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(pks));
    }

    /**
     * The use org is ignored in this stub, unlike the platform's parameter, which keeps it for the
     * list it opens.
     */
    public void setUseOrgId(long useOrgId) { }
}
