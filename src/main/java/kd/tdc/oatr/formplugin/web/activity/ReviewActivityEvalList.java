/*
 * Lists the review activities where the signed-in user acts as superior evaluator, and opens the
 * superior-evaluation and report pages for them. setFilter limits rows to the ids from
 * calcVisibleActivityIds. That method maps the user to an employee and collects the activities of
 * review objects that employee evaluates. A click on an operation field of a row and the matching
 * list operation both open the same modal page, with the activity id as a custom parameter. Bills
 * always open read-only, and ReviewActivityFormService adjusts the operation column's items per
 * row.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.sdk.hr.hrpi.business.helper.HRPIEmpSupRelServiceHelper;
import kd.tdc.oatr.common.constants.enums.SuperEvalStatusEnum;
import kd.tdc.oatr.formplugin.web.formservice.ReviewActivityFormService;
import kd.tdc.tdcs.bussiness.infrastructure.client.employee.service.IEmployeeService;
import kd.tdc.tdcs.enums.common.EmpUserMappingEnum;

/**
 * @description 评估活动列表
 */

public final class ReviewActivityEvalList extends HRCoreBaseList {

    private static final Log logger = LogFactory.getLog(ReviewActivityEvalList.class);

    /** 上级评估操作标识 */
    private static final String OP_SUPER_EVAL = "revieweva";

    /** 查看报告操作标识 */
    private static final String OP_VIEW_REPORT = "reviewreport";

    /** 评估对象列表服务助手 */
    private static final HRBaseServiceHelper REVIEW_OBJ_HELPER = new HRBaseServiceHelper("oatr_reviewobject");
    /** 评估活动服务助手 */
    private static final HRBaseServiceHelper ACTIVITY_HELPER = new HRBaseServiceHelper("oatr_reviewactivity");

    public ReviewActivityEvalList() {
    }

    /**
     * 过滤条件设置
     *
     * @param setFilterEvent
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // 最后修改时间倒序
        setFilterEvent.setOrderBy("modifytime desc");

        // 只显示当前登录账号作为上级评估人（superevalemp）参与的活动
        Set<Long> permActivityIds = calcVisibleActivityIds();
        // Both branches add an id filter, so the list is never left unrestricted by activity.
        if (permActivityIds.isEmpty()) {
            // -1 表示无效，所有数据不显示
            setFilterEvent.getQFilters().add(new QFilter("id", "=", -1));
        } else {
            // Example: visible ids {21, 22} give the filter id in (21, 22).
            setFilterEvent.getQFilters().add(new QFilter("id", "in", permActivityIds));
        }

    }

    /**
     * 计算当前用户可见的评估活动ID列表
     * <p>
     * 取当前用户作为上级评估人（superevalemp）参与评估的评估对象所属活动
     * </p>
     *
     * @return 可见的评估活动ID集合
     */
    private Set<Long> calcVisibleActivityIds() {
        long currentUserId = RequestContext.get().getCurrUserId();
        Set<Long> result = new HashSet<>();

        // 获取当前用户的员工ID
        Map<Long, Long> empUserMap = IEmployeeService.getInstance()
                .getEmpUserIdMapping(Collections.singletonList(currentUserId), EmpUserMappingEnum.EMP_BY_USER);
        Long empId = empUserMap.get(currentUserId);
        // A missing or zero employee id returns the empty set, which setFilter turns into the -1
        // filter that hides every row.
        if (empId == null || empId == 0L) {
            logger.warn("当前用户无对应员工ID，userId={}", currentUserId);
            return result;
        }

        // 作为上级评估人，通过评估对象数据查询其参与的活动
        QFilter superevalFilter = new QFilter("superevalemp.id", "=", empId);
        // Only review objects whose superior evaluation is in progress or finished count; any
        // other superior-evaluation status leaves that object's activity out.
        QFilter statusFilter = new QFilter("superevalstatus", "in",
                new String[]{SuperEvalStatusEnum.EVALUATING.getCode(), SuperEvalStatusEnum.EVALUATED.getCode()});
        // 只查询已分配评估组的评估对象
        QFilter joinedFilter = new QFilter("reviewgroup", "!=", 0L);
        // Only the activity id is read. Many review objects of one activity collapse into one id,
        // e.g. three objects in activity 21 and one in 22 give {21, 22}.
        DynamicObject[] evalObjs = REVIEW_OBJ_HELPER.queryOriginalArray("reviewactivity.id",
                new QFilter[]{superevalFilter, statusFilter, joinedFilter});
        if (evalObjs != null) {
            for (DynamicObject obj : evalObjs) {
                result.add(obj.getLong("reviewactivity.id"));
            }
        }

        logger.info("盘点评估列表数据权限：userId={}, empId={}, visibleActivityCount={}", currentUserId, empId, result.size());
        return result;
    }

    /**
     * 查找当前员工是哪些组织的责任人下，有哪些活动需要盘点
     */
    private Set<Long> findActivitiesWithChargePerson(List<Long> orgIds, Map<Long, Set<Long>> orgToActivityMap, long empId) {
        Set<Long> matched = new HashSet<>();
        java.util.Map<Long, java.util.List<java.util.Map<String, Object>>> chargeMap =
                HRPIEmpSupRelServiceHelper.queryChargePersonByOrgId(orgIds, new Date());
        
        if (chargeMap != null) {
            for (java.util.Map.Entry<Long, java.util.List<java.util.Map<String, Object>>> entry : chargeMap.entrySet()) {
                long orgId = entry.getKey();
                java.util.List<java.util.Map<String, Object>> chargeList = entry.getValue();
                if (chargeList != null) {
                    for (java.util.Map<String, Object> chargeInfo : chargeList) {
                        Object employeeIdObj = chargeInfo.get("employee");
                        if (employeeIdObj != null) {
                            long employeeId = Long.parseLong(String.valueOf(employeeIdObj));
                            if (employeeId == empId) {
                                Set<Long> activityIds = orgToActivityMap.get(orgId);
                                if (activityIds != null) {
                                    matched.addAll(activityIds);
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return matched;
    }

    /**
     * 打开单据前
     *
     * @param e
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);

        BillShowParameter billShowParameter = e.getParameter();
        // 查看（展示不可编辑）
        billShowParameter.setStatus(OperationStatus.VIEW);
    }

    /**
     * 点击行事件
     *
     * @param evt 列表行点击事件
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        BillList billList = (BillList) evt.getSource();
        // The focus field is the column the user clicked; only the two operation keys below react,
        // and any other column does nothing more here.
        String focusField = billList.getEntryState().getFocusField();
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        if (currentListSelectedRow == null) {
            // 没有选中行，直接返回
            return;
        }
        // The cast unboxes the primary key, so it must be a Long; afterDoOperation instead parses
        // its string form.
        long activityId = (long) currentListSelectedRow.getPrimaryKeyValue();

        // 点击上级评估时，直接跳转评估编辑页面
        if (OP_SUPER_EVAL.equals(focusField)) {
            openSuperEvalPage(activityId);
        }

        // 点击查看报告时，跳转到评估报告
        if (OP_VIEW_REPORT.equals(focusField)) {
            openReviewReport(activityId);
        }
    }

    /**
     * 操作完成事件
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case OP_SUPER_EVAL:
                // list and focusActivityId are declared in this case and reused in the next,
                // because all cases of a switch share one scope.
                BillList list = getView().getControl("billlistap");
                Object focusActivityId = list.getFocusRowPkId();
                // With no focused row nothing opens; parsing the string form accepts the key
                // whatever its boxed numeric type.
                if (focusActivityId != null) {
                    openSuperEvalPage(Long.parseLong(String.valueOf(focusActivityId)));
                }
                break;

            case OP_VIEW_REPORT:
                list = getView().getControl("billlistap");
                focusActivityId = list.getFocusRowPkId();
                if (focusActivityId != null) {
                    openReviewReport(Long.parseLong(String.valueOf(focusActivityId)));
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);

        ReviewActivityFormService activityFormService = new ReviewActivityFormService();
        DynamicObject rowData = e.getRowData();
        // Same per-row operation-column adjustment as in the collaboration list, through
        // ReviewActivityFormService.
        if (e.getSource() instanceof ListOperationColumnDesc) {
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();

            // 列表操作列显示控制
            activityFormService.setOpColVisible(rowData, operationColItems);
        }
    }

    /**
     * 打开上级评估页面
     *
     * @param activityId 活动ID
     */
    private void openSuperEvalPage(long activityId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("oatr_superiorevalaggre");
        param.getOpenStyle().setShowType(ShowType.Modal);
        
        // 传递活动ID和来源页面标记
        param.setCustomParam("activityId", activityId);
        // The sourcePage marker holds the form id oatr_superiorevalaggre itself.
        param.setCustomParam("sourcePage", "oatr_superiorevalaggre");
        
        // The modal show type opens the page over this list.
        getView().showForm(param);
    }

    /**
     * 打开评估报告页面
     *
     * @param activityId 活动ID
     */
    private void openReviewReport(long activityId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("oatr_reviewreport");
        param.getOpenStyle().setShowType(ShowType.Modal);

        // 传递活动ID参数
        param.setCustomParam("activityId", activityId);

        getView().showForm(param);
    }

}
