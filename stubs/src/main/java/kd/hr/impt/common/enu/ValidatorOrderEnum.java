// Stand-in for the platform's import validator order: validators run by this order, then by slot.
package kd.hr.impt.common.enu;

public enum ValidatorOrderEnum {
    DEFAULT
}
