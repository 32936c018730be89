// Stand-in for the platform's SDK extension point on dimension values: hooks on original values and column captions (default no-op).
package kd.sdk.tdc.oatr.business.extpoint.reviewobject;

public interface IDimensionOriginalValueExtPlugin {

    default void onDimValueConvert(DimValueConvertEventArgs args) {
    }

    default void onSetColumnName(SetDimColumnNameEventArgs args) {
    }
}
