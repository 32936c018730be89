// Stand-in for the platform's SDK event args of the dimension value conversion: the two display/validation switches.
package kd.sdk.tdc.oatr.business.extpoint.reviewobject;

import java.util.List;
import java.util.Map;

public class DimValueConvertEventArgs {

    private boolean showOriginalColumn;
    private boolean enableDimValueValidator = true;

    public DimValueConvertEventArgs(List<Map<String, Object>> dimValues, Map<String, Object> context) {
    }

    public boolean isShowOriginalColumn() {
        return showOriginalColumn;
    }

    public boolean isEnableDimValueValidator() {
        return enableDimValueValidator;
    }
}
