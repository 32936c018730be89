/*
 * Lists review activity templates with the base filter kept, ordered by modification time, newest
 * first.
 */
package kd.tdc.oatr.formplugin.web.activity.template;

import kd.bos.form.events.SetFilterEvent;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;

/**
 * 评议活动模板列表，按修改时间倒序排列
 */
public final class ReviewActivityTmplList extends HRCoreBaseList {

    @Override
    public void setFilter(final SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        setFilterEvent.setOrderBy("modifytime desc");
    }

}
