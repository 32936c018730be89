// Stand-in for the platform's import event before the validators are set up: a plug-in may put its own validator in a slot.
package kd.hr.impt.common.plugin;

import java.util.EnumMap;
import java.util.Map;

import kd.hr.impt.common.dto.ImportContext;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class BeforeInitValidatorEventArgs extends ImportEventArgs {

    private final Map<ValidatorEnum, AbstractValidateHandler> validators;

    public BeforeInitValidatorEventArgs(ImportContext context, Map<ValidatorEnum, AbstractValidateHandler> validators) {
        super(context);
        this.validators = validators == null ? new EnumMap<>(ValidatorEnum.class) : validators;
    }

    public void setValidator(ValidatorEnum slot, AbstractValidateHandler handler) {
        validators.put(slot, handler);
    }
}
