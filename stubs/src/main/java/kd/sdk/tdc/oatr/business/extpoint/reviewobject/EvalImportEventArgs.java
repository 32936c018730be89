// Stand-in for the platform's SDK event args of the evaluation-result import conversion (no extension is registered, so nothing reads them).
package kd.sdk.tdc.oatr.business.extpoint.reviewobject;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

public class EvalImportEventArgs {

    public EvalImportEventArgs(JSONObject extParams, List<JSONObject> data) {
    }
}
