// Stand-in for the platform's operation base: key, option and name of an operation run on a view.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Holds an operation's key and option, created on first read; an unset name falls back to the key.
 */
public abstract class AbstractOperate {

    private String operateKey;
    private OperateOption option;
    private LocaleString operateName;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperateOption getOption() {
        if (option == null) {
            option = OperateOption.create();
        }
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public void setOperateName(LocaleString operateName) {
        this.operateName = operateName;
    }

    public LocaleString getOperateName() {
        return operateName != null ? operateName : new LocaleString(operateKey);
    }
}
