/*
 * Restricts the review object selection popup to rows allowed by the data rule that
 * HRCSDataPermissionService returns for the current user, on top of the filters set by the base
 * list.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.oatr.bussiness.application.ext.HRCSDataPermissionService;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;

/**
 * 选择盘点对象弹框
 */
public final class ReviewObjectListF7 extends HRCoreBaseList implements ReviewActivityDetailCommon {

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        HRCSDataPermissionService service = new HRCSDataPermissionService();
        QFilter filter = service.getDataRule(RequestContext.get().getCurrUserId());
        setFilterEvent.addCustomQFilter(filter);
    }
}
