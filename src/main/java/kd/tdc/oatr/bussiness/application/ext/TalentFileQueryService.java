/*
 * Reads talent files (tdcs_talentfile) for the review pages.
 */
package kd.tdc.oatr.bussiness.application.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TalentFileQueryService {

    public static final String ENTITY_TALENT_FILE = "tdcs_talentfile";

    /**
     * Talent files with the given ids; ids that no longer exist are skipped.
     */
    public DynamicObject[] listTalentFile(List<Long> talentFileIds) {
        if (talentFileIds == null || talentFileIds.isEmpty()) {
            return new DynamicObject[0];
        }
        DynamicObject[] talentFiles = new HRBaseServiceHelper(ENTITY_TALENT_FILE)
                .loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", talentFileIds)});
        return talentFiles == null ? new DynamicObject[0] : talentFiles;
    }
}
