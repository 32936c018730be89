// Stand-in for the platform's open style: show type and the container key of an embedded form.
package kd.bos.form;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class OpenStyle implements Serializable {

    private ShowType showType = ShowType.MainNewTabPage;
    private String targetKey;
    private Map<String, String> custParam = new LinkedHashMap<>();

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public void setCustParam(Map<String, String> custParam) {
        this.custParam = custParam == null ? new LinkedHashMap<>() : custParam;
    }
}
