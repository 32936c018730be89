// Stand-in for the platform's delete-entry-row operation: removes the selected rows of an entry.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class DeleteEntry extends FormOperate {
}
