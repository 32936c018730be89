// Stand-in for the platform's operation message: one error/validation message about a record.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {

    String getMessage();

    String getTitle();

    ErrorLevel getLevel();

    Object getPkValue();
}
