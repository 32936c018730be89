// Stand-in for the platform's submit operation: stores the form's data as submitted.
package kd.bos.entity.operate;

public class Submit extends DefaultEntityOperate {
}
