// Stand-in for the platform's form operation: an operation run on a form view.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
}
