/*
 * Reads talent files (tdcs_talentfile) for the review pages.
 */
package kd.tdc.oatr.bussiness.application.ext;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.oatr.bussiness.domain.common.DomainDataHelper;

public class TalentFileQueryService {

    public static final String ENTITY_TALENT_FILE = "tdcs_talentfile";

    /**
     * Talent files with the given ids; ids that no longer exist are skipped.
     */
    public DynamicObject[] listTalentFile(List<Long> talentFileIds) {
        return DomainDataHelper.loadByIds(ENTITY_TALENT_FILE, talentFileIds);
    }
}
