// Stand-in for the platform's cross-app service caller: the talent portrait service gives the portrait form to show; other services are not deployed and fail.
package kd.hr.hbp.business.servicehelper;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.common.mservice.HRMServiceResult;

public final class HRMServiceHelper {

    /** Form id of the talent portrait page that showTalentPortrait opens. */
    public static final String TALENT_PORTRAIT_FORM = "hrti_talentportrait";

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        if ("hrti".equals(appId) && "IHRTIService".equals(serviceName) && "showTalentPortrait".equals(methodName)) {
            if (params == null || params.length == 0 || !(params[0] instanceof Map)) {
                return HRMServiceResult.fail("showTalentPortrait: missing parameters.");
            }
            Map<?, ?> customParams = (Map<?, ?>) params[0];
            if (customParams.get("employee") == null) {
                return HRMServiceResult.fail("showTalentPortrait: employee is required.");
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(TALENT_PORTRAIT_FORM);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            customParams.forEach((k, v) -> parameter.setCustomParam(String.valueOf(k), v));
            return HRMServiceResult.success(parameter);
        }
        return HRMServiceResult.fail(String.format("Service %s.%s.%s is not available.", appId, serviceName, methodName));
    }
}
