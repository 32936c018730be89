// Stand-in for the platform's operation error message: title and text of an error about a record.
package kd.bos.entity.operate.result;

import java.io.Serializable;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo, Serializable {

    private String title;
    private String message;
    private final Object pkValue;

    /**
     * This stub drops the error code and level, which the platform's class keeps.
     */
    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
        this.pkValue = pkValue;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return (title == null ? "" : title + ": ") + message;
    }
}
