// Stand-in for the platform's base-data show parameter: opens one base-data record's edit form.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
