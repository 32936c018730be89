// Stand-in for the platform's talent-app common configuration parameters: values read from the store (entity tdcs_commcfgparam: number, value).
package kd.tdc.tdcs.bussiness.domain.cfgparam.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CommCfgParamDomainService {

    public static final String CFG_PARAM_ENTITY = "tdcs_commcfgparam";

    /** The parameter's value, or null when it is not configured. */
    public String getConfigParamByNumber(String number) {
        DynamicObject param = new HRBaseServiceHelper(CFG_PARAM_ENTITY).queryOne("value",
                new QFilter[] {new QFilter("number", "=", number)});
        return param == null ? null : param.getString("value");
    }
}
