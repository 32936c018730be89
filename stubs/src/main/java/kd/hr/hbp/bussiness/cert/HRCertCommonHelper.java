// Stand-in for the platform's licence helper: the licence notice form; licence checks always refuse.
package kd.hr.hbp.bussiness.cert;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public final class HRCertCommonHelper {

    /** Form id of the licence notice dialog. */
    public static final String NOTICE_FORM = "hbp_certnotice";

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
}
