// Stand-in for the platform's save operation: stores the form's data.
package kd.bos.entity.operate;

public class Save extends DefaultEntityOperate {
}
