package kd.tdc.oatr.common.constants.configure;

/**
 * Constants of the evaluation item form.
 */
public interface EvaluationItemConstants {
}
