// Stand-in for the platform's SDK event args of the dimension column captions (no extension is registered, so nothing reads them).
package kd.sdk.tdc.oatr.business.extpoint.reviewobject;

import java.util.List;
import java.util.Map;

public class SetDimColumnNameEventArgs {

    public SetDimColumnNameEventArgs(List<Map<String, String>> dimNameList) {
    }
}
