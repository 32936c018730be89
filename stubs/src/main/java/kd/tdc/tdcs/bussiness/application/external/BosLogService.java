// Stand-in for the platform's talent-app operation log service: records an operation log row in the store (entity bos_operatelog).
package kd.tdc.tdcs.bussiness.application.external;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class BosLogService {

    public static final String LOG_ENTITY = "bos_operatelog";

    /** One log row: form, operation key, operation name and description, user and time. */
    public static void recordLocalStringOpLogWithNoOp(IFormView view, String formId, String opKey,
            MultiLangEnumBridge opName, MultiLangEnumBridge opDescription) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(LOG_ENTITY);
        DynamicObject log = helper.generateEmptyDynamicObject();
        log.set("formid", formId);
        log.set("opkey", opKey);
        log.set("opname", opName == null ? null : opName.loadKDString());
        log.set("opdescription", opDescription == null ? null : opDescription.loadKDString());
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("pageid", view == null ? null : view.getPageId());
        log.set("optime", new Date());
        helper.saveOne(log);
    }
}
