/*
 * Drives the review activity list: rows are sorted by modification time, activity-specific
 * page-open parameters are copied from the list into any bill form it opens, and creating a record
 * is blocked when the license check returns a forbidden result. Start, end and stop operations
 * pass through three batch form services, first before the operation runs and again when their
 * popups close; a successful run refreshes the list. Rendering happens in two phases:
 * beforePackageData loads review-object counts for the current page into reviewObjectNum, and
 * packageData then reads that map for the reviewpernum column and lets the form service adjust
 * each row's operation column. A click on the collaborator count opens a collaborator popup, and a
 * click on the number link first checks that the activity still exists.
 */
package kd.tdc.oatr.formplugin.web.activity;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertNoticeTypeEnum;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.oatr.bussiness.application.batchconfirm.activity.ReviewActivityBatchEndFormService;
import kd.tdc.oatr.bussiness.application.batchconfirm.activity.ReviewActivityBatchStartFormService;
import kd.tdc.oatr.bussiness.application.batchconfirm.activity.ReviewActivityBatchStopFormService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectService;
import kd.tdc.oatr.formplugin.web.formservice.ReviewActivityFormService;
import kd.tdc.tdcs.bussiness.domain.license.TDCSCertCommonHelper;

/**
 * 绩效考核活动列表插件
 *
 */
public final class ReviewActivityList extends HRCoreBaseList implements CollaboratorsPopup {

    /**
     * Review-object count per activity id for the page being rendered; beforePackageData writes it
     * and packageData reads it, so packageData relies on beforePackageData having run for the same
     * page.
     */
    private Map<Long, Long> reviewObjectNum;

    @Override
    public void setFilter(SetFilterEvent setFilterEvent){
        super.setFilter(setFilterEvent);
        // This runs after the parent's filter handling, so rows are ordered newest-modified first.
        setFilterEvent.setOrderBy("modifytime desc");
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e){
        BillShowParameter billShowParameter = e.getParameter();
        FormShowParameter listParameter = this.getView().getFormShowParameter();
        Object activityId = billShowParameter.getPkId();
        // A bill without a primary key has no activity-specific keys to copy, so its parameters
        // are left untouched.
        if(HRObjectUtils.isEmpty(activityId)) {
            return ;
        }
        // Each key ends with the activity id (activity 1001 gives "openreviewgroup1001"), so an
        // opened bill only receives the values stored for its own activity; a value is copied as
        // null when the list holds none.
        String groupPageKey = "openreviewgroup"+activityId;
        String processPageKey = "openreviewprocess"+activityId;
        String calibratePageKey = "opencalibratesession"+activityId;

        billShowParameter.setCustomParam(groupPageKey,listParameter.getCustomParam(groupPageKey));
        billShowParameter.setCustomParam(processPageKey, listParameter.getCustomParam(processPageKey));
        billShowParameter.setCustomParam(calibratePageKey, listParameter.getCustomParam(calibratePageKey));
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        ReviewActivityBatchEndFormService endFormService = new ReviewActivityBatchEndFormService();
        ReviewActivityBatchStartFormService startFormService = new ReviewActivityBatchStartFormService();
        ReviewActivityBatchStopFormService stopFormService = new ReviewActivityBatchStopFormService();
        String errorMessage;
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // The assignment only runs for "new" because && short-circuits. A non-empty message shows
        // the forbidden notice and cancels the operation, and the return also skips the batch
        // validators below.
        if(operateKey.equals("new") && HRStringUtils.isNotEmpty(errorMessage = certValidate())){
            this.getView().showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.FORBIDDEN.getName(),null,errorMessage));
            args.setCancel(true);
            return;
        }

        // All three services see every operation, each one given the operate key it belongs to
        // together with this plugin.
        startFormService.callValidatorBeforeDoOperation(args,"start",this);
        endFormService.callValidatorBeforeDoOperation(args,"end",this);
        stopFormService.callValidatorBeforeDoOperation(args,"stop",this);
    }

    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs){
        super.afterDoOperation(afterDoOperationEventArgs);
        ReviewActivityFormService activityFormService = new ReviewActivityFormService();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey){
            case "start":
            case "end":
            case "stop":
                OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
                // The list refreshes only on a successful result, so a failed batch operation
                // leaves the current page as it was.
                if (operationResult != null && operationResult.isSuccess()) {
                    this.getView().invokeOperation("refresh");
                }
            	break;
            case "openreviewgroup":
            case "openreviewprocess":
            case "opencalibratesession":
                // These open operations act on the focused row of billlistap, not on the
                // selection; the form service receives the operate key, that row's primary key and
                // the list entity to check permission and open the matching page.
                BillList list =(BillList) this.getView().getControl("billlistap");
                Object focusActivityId = list.getFocusRowPkId();
                String entityId = list.getEntityId();
                activityFormService.checkPermAndShowView(operateKey,focusActivityId,entityId,this);
            	break;
        }
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        super.closedCallBack(closedCallBackEvent);
        ReviewActivityBatchEndFormService endFormService = new ReviewActivityBatchEndFormService();
        ReviewActivityBatchStartFormService startFormService = new ReviewActivityBatchStartFormService();
        ReviewActivityBatchStopFormService stopFormService = new ReviewActivityBatchStopFormService();
        Object returnData = closedCallBackEvent.getReturnData();
        // A popup that closes without return data does nothing; otherwise the action id sends the
        // data to the service whose key matches it.
        if(returnData != null){
            String actionId = closedCallBackEvent.getActionId();
            if(actionId.equals("start")){
                startFormService.doOperationClosedCallBack(returnData, "start", this);
            }
            if(actionId.equals("end")){
                endFormService.doOperationClosedCallBack(returnData,"end",this);
            }
            if(actionId.equals("stop")){
                stopFormService.doOperationClosedCallBack(returnData,"stop",this);
            }
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        BillList billList = (BillList) evt.getSource();
        String focusField = billList.getEntryState().getFocusField();
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        // The popup opens only when the click lands on the collaboratornum cell of a row; the
        // primary key is cast to long.
        if (currentListSelectedRow != null && HRStringUtils.equals("collaboratornum", focusField)) {
            long activityId = (long) currentListSelectedRow.getPrimaryKeyValue();
            showCollaboratorPopForm(this.getView(), activityId);
        }
    }

    /**
     * 列表链接点击
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ReviewActivityQueryService activityQueryService = new ReviewActivityQueryService();
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        Object primaryKeyValue = hyperLinkClickEvent.getCurrentRow().getPrimaryKeyValue();

        String fieldName = args.getFieldName();
        // Collaborator-count links are cancelled here because listRowClick handles that column by
        // opening the popup.
        Set<String> adjustNums  = Sets.newHashSet("collaboratornum");
        if(adjustNums.contains(fieldName)){
            args.setCancel(true);
        }
        // For the number link, an activity that has been deleted shows a tip asking for a refresh
        // and cancels. An ended activity also cancels the default opening and runs the "view"
        // operation instead; in every other case the click goes ahead normally.
        if(fieldName.equals("number")){
            if(!activityQueryService.isExists(primaryKeyValue)){
                this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，无法继续操作，请刷新页面。", "ReviewActivityList_1", "tdc-oatr-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            ReviewActivityQueryService service = new ReviewActivityQueryService();
            boolean activityEnd = service.getReviewActivityEnd(primaryKeyValue);
            if(activityEnd){
                args.setCancel(true);
                this.getView().invokeOperation("view");
            }

        }

    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        ReviewActivityFormService activityFormService = new ReviewActivityFormService();
        DynamicObject rowData = e.getRowData();
        AbstractColumnDesc source = (AbstractColumnDesc) e.getSource();
        String fieldKey = source.getKey();
        // Counts come from the map filled for this page. Activities missing from the map show the
        // string "0", while found counts are set as Long values.
        if("reviewpernum".equals(fieldKey)){
            long id = rowData.getLong("id");
            Long num = (Long)getReviewObjectNum().get(id);
            if(num != null){
                e.setFormatValue(num);
            } else {
                e.setFormatValue("0");
            }
        }
        // In an operation column the format value is the list of operation items, which the form
        // service adjusts from the row data.
        if(e.getSource() instanceof ListOperationColumnDesc){
            List<OperationColItem> operationColItems = (List<OperationColItem>)e.getFormatValue();
            activityFormService.setOpColVisible(rowData,operationColItems);
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        // Gathering the page's ids lets the counts be fetched in one call per page; the returned
        // map replaces the previous page's map.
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

    /**
     * An empty result, or any infoType other than FORBIDDEN, returns ""; a FORBIDDEN result
     * returns the HTML message, and the caller treats any non-empty string as blocking.
     */
    private static String certValidate() {
        Map<String, Object> certResultMap = TDCSCertCommonHelper.verifyCert("32J2T2KEXE6T", "oatr_reviewactivity");
        if(CollectionUtils.isEmpty(certResultMap)){
            return "";
        }
        Object infoTypeObj = certResultMap.get("infoType");
        if("FORBIDDEN".equals(infoTypeObj)){
            return  TDCSCertCommonHelper.getForbiddenHtmlMessage();
        }
        return "";
    }
}
