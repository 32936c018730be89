// Stand-in for the platform's talent-app employee/user mapping enum: the direction of a mapping.
package kd.tdc.tdcs.enums.common;

public enum EmpUserMappingEnum {
    /** keys are user ids, values employee ids */
    EMP_BY_USER
}
