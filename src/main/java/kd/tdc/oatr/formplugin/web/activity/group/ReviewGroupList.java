/*
 * Sorts the review activity group list by sortnum from highest to lowest, breaking ties by number
 * ascending.
 */
package kd.tdc.oatr.formplugin.web.activity.group;

import kd.bos.form.events.SetFilterEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @Description:评审活动分组列表
 */
public final class ReviewGroupList extends HRDataBaseList {
    @Override
    public void setFilter(final SetFilterEvent e) {
        super.setFilter(e);
        e.setOrderBy("sortnum desc,number asc");
    }
}
