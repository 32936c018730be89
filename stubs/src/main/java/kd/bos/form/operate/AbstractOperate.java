// Stand-in for the platform's operation base: key, type, option and name of an operation run on a view.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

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

    public void setOperateType(String operateType) {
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

    public LocaleString getOperateName() {
        return operateName != null ? operateName : new LocaleString(operateKey);
    }

    public void setEntityId(String entityId) {
    }

    public void setView(IFormView view) {
    }
}
