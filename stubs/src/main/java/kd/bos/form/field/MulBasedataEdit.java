// Stand-in for the platform's multi-select base data field editor: a base data editor whose picker takes several rows.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {

    @Override
    protected boolean isMultiSelect() {
        return true;
    }
}
