// Stand-in for the platform's licence helper: the licence notice form; licence checks always refuse.
package kd.hr.hbp.bussiness.cert;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public final class HRCertCommonHelper {

    /** Form id of the licence notice dialog. */
    public static final String NOTICE_FORM = "hbp_certnotice";

    private HRCertCommonHelper() {
    }

    /** A modal notice form carrying the notice type, title and message. */
    public static FormShowParameter getFormShowParameter(String noticeType, String title, String message) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(NOTICE_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("noticetype", noticeType);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("message", message);
        return parameter;
    }

    /** The licence check: never passes in the stand-in. */
    public static Map<String, Object> verifyCert(String appId, String entityNumber) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("pass", false);
        result.put("infoType", HRCertPromptInfoTypeEnum.FORBIDDEN.getName());
        result.put("message", "许可校验未通过：当前环境没有可用的许可。");
        return result;
    }
}
