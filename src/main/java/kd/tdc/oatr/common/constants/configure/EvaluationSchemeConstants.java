package kd.tdc.oatr.common.constants.configure;

/**
 * Constants of the evaluation scheme form.
 */
public interface EvaluationSchemeConstants {
}
