// Stand-in for the platform's SDK employee/superior relation helper: the charge persons of admin orgs, read from the store (entity hrpi_chargeperson: adminorg, employee, startdate, enddate).
package kd.sdk.hr.hrpi.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class HRPIEmpSupRelServiceHelper {

    public static final String CHARGE_PERSON_ENTITY = "hrpi_chargeperson";

    /** Org id -> [{"employee": id, "adminorg": id}] of the charge persons valid on the date. */
    public static Map<Long, List<Map<String, Object>>> queryChargePersonByOrgId(List<Long> orgIds, Date date) {
        Map<Long, List<Map<String, Object>>> result = new HashMap<>();
        if (orgIds == null || orgIds.isEmpty()) {
            return result;
        }
        DynamicObject[] rows = new HRBaseServiceHelper(CHARGE_PERSON_ENTITY).query(
                "id,adminorg,employee,startdate,enddate", new QFilter[] {new QFilter("adminorg", "in", orgIds)});
        for (DynamicObject row : rows) {
            Date start = row.getDate("startdate");
            Date end = row.getDate("enddate");
            if (date != null && ((start != null && start.after(date)) || (end != null && end.before(date)))) {
                continue;
            }
            long orgId = idOf(row.get("adminorg"));
            Map<String, Object> info = new HashMap<>(4);
            info.put("adminorg", orgId);
            info.put("employee", idOf(row.get("employee")));
            result.computeIfAbsent(orgId, k -> new ArrayList<>()).add(info);
        }
        return result;
    }

    static long idOf(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || String.valueOf(value).isEmpty() ? 0L : Long.parseLong(String.valueOf(value));
    }
}
