// Stand-in for the platform's employee field editor: a base data editor over employees.
package kd.bos.ext.hr.metadata.edit;

import kd.bos.form.field.BasedataEdit;

public class EmployeeEdit extends BasedataEdit {
}
