// Stand-in for the platform's SDK extension point on evaluation-result imports: check and conversion hooks (default no-op).
package kd.sdk.tdc.oatr.business.extpoint.reviewobject;

import kd.sdk.tdc.oatr.business.args.reviewobject.UseEvalImportConvertorEventArgs;

public interface IEvalImportExtPlugin {

    default void onCheckUseEvalImportConvertor(UseEvalImportConvertorEventArgs args) {
    }

    default void onEvalImportConvert(EvalImportEventArgs args) {
    }
}
