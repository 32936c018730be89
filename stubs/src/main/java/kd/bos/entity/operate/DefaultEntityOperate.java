// Stand-in for the platform's entity operation: an operation on the form's data (server side), e.g. save or a custom one.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class DefaultEntityOperate extends FormOperate {
}
