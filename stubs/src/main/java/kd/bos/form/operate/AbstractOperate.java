// Stand-in for the platform's operation base: key, type, option and name of an operation run on a view.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {

    private String operateKey;
    private String operateType;
    private OperateOption option;
    private LocaleString operateName;
    private String entityId;
    private IFormView view;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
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
        this.entityId = entityId;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
