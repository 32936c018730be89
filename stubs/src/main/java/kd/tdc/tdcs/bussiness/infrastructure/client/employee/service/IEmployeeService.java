// Stand-in for the platform's talent-app employee client: maps users and employees through hrpi_employee's "user" field in the store.
package kd.tdc.tdcs.bussiness.infrastructure.client.employee.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tdcs.enums.common.EmpUserMappingEnum;

public interface IEmployeeService {

    String EMPLOYEE_ENTITY = "hrpi_employee";

    static IEmployeeService getInstance() {
        return new IEmployeeService() {
        };
    }

    /** EMP_BY_USER: user id -> employee id; USER_BY_EMP: employee id -> user id. Unmapped ids are absent. */
    default Map<Long, Long> getEmpUserIdMapping(List<Long> ids, EmpUserMappingEnum mapping) {
        Map<Long, Long> result = new HashMap<>();
        if (ids == null || ids.isEmpty()) {
            return result;
        }
        boolean byUser = mapping == EmpUserMappingEnum.EMP_BY_USER;
        QFilter filter = new QFilter(byUser ? "user" : "id", "in", ids);
        for (DynamicObject emp : new HRBaseServiceHelper(EMPLOYEE_ENTITY).query("id,user", new QFilter[] {filter})) {
            long empId = emp.getLong("id");
            Object user = emp.get("user");
            if (user instanceof DynamicObject) {
                user = ((DynamicObject) user).getPkValue();
            }
            if (user == null) {
                continue;
            }
            long userId = Long.parseLong(String.valueOf(user));
            if (byUser) {
                result.put(userId, empId);
            } else {
                result.put(empId, userId);
            }
        }
        return result;
    }
}
