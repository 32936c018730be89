// Stand-in for the platform's talent-app business org client: the root org is the bos_org record without a parent (1 when the store has none).
package kd.tdc.tdcs.bussiness.infrastructure.client.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface IBizOrgUnitService {

    String ORG_ENTITY = "bos_org";
    long DEFAULT_ROOT_ORG_ID = 1L;

    static IBizOrgUnitService getInstance() {
        return new IBizOrgUnitService() {
        };
    }

    default long getRootOrgId() {
        DynamicObject[] roots = new HRBaseServiceHelper(ORG_ENTITY).query("id",
                new QFilter[] {new QFilter("parent", "is null", null)});
        long root = 0L;
        for (DynamicObject org : roots) {
            long id = org.getLong("id");
            if (root == 0L || id < root) {
                root = id;
            }
        }
        return root == 0L ? DEFAULT_ROOT_ORG_ID : root;
    }
}
