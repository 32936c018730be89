// Stand-in for the platform's operation message: one error/validation message about a record.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();
}
