// Stand-in for the platform's open style: show type and the container key of an embedded form.
package kd.bos.form;

import java.io.Serializable;
import java.util.Map;

public class OpenStyle implements Serializable {

    private ShowType showType;
    private String targetKey;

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
    }
}
