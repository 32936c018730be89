// Stand-in for the platform's import validator slots: each slot holds one validator that a plug-in may replace.
package kd.hr.impt.common.enu;

public enum ValidatorEnum {
    /** Rows updating existing records must pass the user's data rule. */
    DATA_RULE_PERM_VALIDATOR,
    /** The plug-in's own checks (empty unless set). */
    CUSTOM_VALIDATOR
}
