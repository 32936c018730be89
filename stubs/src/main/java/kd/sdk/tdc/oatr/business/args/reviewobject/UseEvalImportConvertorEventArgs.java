// Stand-in for the platform's SDK event args of the evaluation-import convertor check: the extension says whether it converts the rows.
package kd.sdk.tdc.oatr.business.args.reviewobject;

import com.alibaba.fastjson.JSONObject;

public class UseEvalImportConvertorEventArgs {

    private boolean useConvertor;

    public UseEvalImportConvertorEventArgs(JSONObject extParams) {
    }

    public boolean isUseConvertor() {
        return useConvertor;
    }
}
