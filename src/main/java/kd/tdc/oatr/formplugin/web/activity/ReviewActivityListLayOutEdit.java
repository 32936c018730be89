/*
 * Shows an embedded review activity list in billlistap, limited to a serialized filter passed in
 * the form's custom parameters, or to no rows when no filter is given. Any hyperlink click on that
 * list opens the collaborator popup for the clicked row. Counts per page are loaded in
 * beforePackageData, which is registered as the list's listener, into reviewObjectNum;
 * packageDataProcess then uses them to format the reviewpernum column.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.events.BeforePackageDataListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectService;

/**
 * 绩效考核活动-列表视图插件
 *
 */
public final class ReviewActivityListLayOutEdit extends HRDataBaseEdit implements CollaboratorsPopup, BeforePackageDataListener {

    private Map<Long, Long> reviewObjectNum;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = (BillList)this.getView().getControl("billlistap");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Before each data bind the filter is applied again, using the show parameter captured
        // when the listeners were registered.
        billList.addBeforeBindDataListener(beforeBindDataEvent -> filterBillList(formShowParameter));
        // This fires for every hyperlink column of the list, not only one field.
        billList.addHyperClickListener(evt->openCollaboratorsTpl((BillListHyperLinkClickEvent) evt));
    }

    private void openCollaboratorsTpl(BillListHyperLinkClickEvent evt) {
        ListSelectedRow currentRow = evt.getCurrentRow();
        // The row's primary key is cast to long before the popup opens.
        long activityId = (long)currentRow.getPrimaryKeyValue();
        showCollaboratorPopForm(this.getView(), activityId);
    }

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Both package listeners are attached before refreshData, so the first load already runs
        // through the filter and the count formatting.
        BillList billList = filterBillList(formShowParameter);
        billList.addBeforePackageDataListener(this);
        billList.addPackageDataListener(this::packageDataProcess);
        billList.refreshData();
    }

    private BillList filterBillList(FormShowParameter formShowParameter){
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        BillList billList = (BillList)this.getView().getControl("billlistap");
        Object activityListFilter = customParams.get("activity_bill_list_filter");
        // The parameter holds a serialized QFilter string, which is rebuilt and added to the
        // list's filters.
        if(activityListFilter != null){
            QFilter qFilter = QFilter.fromSerializedString(String.valueOf(activityListFilter));
            billList.getFilterParameter().getQFilters().add(qFilter);
        } else {
            // no filter passed in: show an empty list
            billList.getFilterParameter().getQFilters().add(new QFilter("id","=", 0));
        }
        return billList;
    }

    private void packageDataProcess(PackageDataEvent packageEvent) {
        DynamicObject rowData = packageEvent.getRowData();
        AbstractColumnDesc source = (AbstractColumnDesc) packageEvent.getSource();
        String fieldKey = source.getKey();
        if ("reviewpernum".equals(fieldKey)) {
            long id = rowData.getLong("id");
            // An activity missing from the page's count map is shown as the string "0"; a found
            // count is set as a Long.
            Long num = (Long) getReviewObjectNum().get(id);
            if (num != null) {
                packageEvent.setFormatValue(num);
            } else {
                packageEvent.setFormatValue("0");
            }
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        // The ids on the current page are collected so their counts are fetched in a single call,
        // and the new map replaces the previous page's map.
        List<Long> activityIds = e.getPageData().stream().map(obj->obj.getLong("id")).collect(Collectors.toList());
        Map<Long, Long> reviewObjectNum = reviewObjectService.getReviewObjectNumByActivity(activityIds);
        this.setReviewObjectNum(reviewObjectNum);
    }

    public Map<Long, Long> getReviewObjectNum() {
        return reviewObjectNum;
    }

    public void setReviewObjectNum(Map<Long, Long> reviewObjectNum) {
        this.reviewObjectNum = reviewObjectNum;
    }
}
