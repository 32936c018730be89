// Stand-in for the platform's talent-app licence helper: every licence check refuses (no licence exists in the stand-in); messages for the refusal notices.
package kd.tdc.tdcs.bussiness.domain.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TDCSCertCommonHelper {

    private static final String REFUSED = "许可校验未通过：当前环境没有可用的许可。";

    /** Feature licence: always {"infoType": "FORBIDDEN", "message": ...}. */
    public static Map<String, Object> verifyCert(String appId, String entityNumber) {
        Map<String, Object> result = new HashMap<>(4);
        result.put("pass", false);
        result.put("infoType", "FORBIDDEN");
        result.put("message", REFUSED);
        return result;
    }

    /**
     * Per-person licence: always {"STATE": "FAIL", "EXCEPTID": [every employee id], "DATA": {"message": ...}},
     * so each person is refused.
     */
    public static Map<String, Object> verifyCertByEmployeeIds(String appId, String entityNumber, List<Long> employeeIds) {
        Map<String, Object> data = new HashMap<>(2);
        data.put("message", REFUSED);
        Map<String, Object> result = new HashMap<>(8);
        result.put("pass", false);
        result.put("STATE", "FAIL");
        result.put("EXCEPTID", employeeIds == null ? new ArrayList<Long>() : new ArrayList<>(employeeIds));
        result.put("DATA", data);
        result.put("infoType", "FORBIDDEN");
        return result;
    }

    public static String getForbiddenHtmlMessage() {
        return "<p><font color=\"#FF5F1F\">许可校验未通过</font>，无法执行该操作，请联系系统管理员确认许可信息。</p>";
    }

    public static String getMulPersonErrorHtmlMessage(String names) {
        return "<p>" + names + "<font color=\"#FF5F1F\">许可校验异常</font>，无法执行该操作，请联系系统管理员确认许可信息。</p>";
    }
}
