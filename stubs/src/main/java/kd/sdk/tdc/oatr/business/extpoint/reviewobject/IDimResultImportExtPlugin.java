// Stand-in for the platform's SDK extension point on dimension-result imports: a conversion hook (default no-op).
package kd.sdk.tdc.oatr.business.extpoint.reviewobject;

public interface IDimResultImportExtPlugin {

    default void onDimResultImportConvert(DimResultImportEventArgs args) {
    }
}
