// Stand-in for the platform's bill show parameter: a form parameter with the record's pk and bill status.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;
    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** The bill status set, else the one of the form status (new, view, else edit). */
    public BillOperationStatus getBillStatus() {
        if (billStatus == null && getStatus() != null) {
            return getStatus() == OperationStatus.ADDNEW ? BillOperationStatus.ADDNEW
                    : getStatus() == OperationStatus.VIEW ? BillOperationStatus.VIEW : BillOperationStatus.EDIT;
        }
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}
