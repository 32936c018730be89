/*
 * Drives the list of review activities in which the current user takes part as an active
 * collaborator. The F7 lookup for the creating-organization filter and the combo items of the
 * first common filter column are built the same way. Review groups whose entry names the current
 * user with colstatus "1" give activity ids, and those activities give their creating
 * organizations. Opening a row checks the user's permission through a callback and forces view
 * mode. The three open operations are handed to ReviewActivityFormService with the focused row,
 * and the same service adjusts which operation-column items each row shows.
 */
package kd.tdc.oatr.formplugin.web.activity;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseList;
import kd.tdc.oatr.common.constants.enums.ManagerItemEnum;
import kd.tdc.oatr.formplugin.web.common.ManagerItemUtil;
import kd.tdc.oatr.formplugin.web.formservice.ReviewActivityFormService;

/**
 * @description 管理协同活动列表
 */
public final class ReviewActivityColList extends HRCoreBaseList {

    private static final Log logger = LogFactory.getLog(ReviewActivityColList.class);


    /**
     * Queries review groups, whose entry rows list collaborators and their participation status;
     * used to find the activities the current user collaborates on.
     */
    private final static HRBaseServiceHelper REVIEWGROUP_REPOSITORY = new HRBaseServiceHelper("oatr_reviewgroup");
    /**
     * Queries the collaborative review activities themselves, here only to read each one's
     * creating organization.
     */
    private final static HRBaseServiceHelper COL_REVIEW_ACTIVITY_REPOSITORY = new HRBaseServiceHelper("oatr_colreviewactivity");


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
        // Only the activities whose groups name the current user with colstatus "1"; none shows no rows.
        QFilter userQFilter = new QFilter("entryentity.collaborator", "=", RequestContext.get().getCurrUserId());
        QFilter statusQFilter = new QFilter("entryentity.colstatus", "=", "1");
        DynamicObject[] collaborators = REVIEWGROUP_REPOSITORY.query("entryentity,reviewactivity.id", new QFilter[]{userQFilter, statusQFilter});
        Set<Long> activityIds = Arrays.stream(collaborators).map(d -> d.getLong("reviewactivity.id")).collect(Collectors.toSet());
        setFilterEvent.getQFilters().add(activityIds.isEmpty() ? new QFilter("id", "=", -1) : new QFilter("id", "in", activityIds));
    }

    /**
     * 选择F7基础资料的时候
     *
     * @param args
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        String fieldName = args.getFieldName();
        // Only the two createorg keys are narrowed; any other F7 field keeps whatever lookup the
        // base class set up.
        switch (fieldName) {
            case "createorg.id":
            case "createorg.name":

                // 只限制创建组织
                QFilter userQFilter = new QFilter("entryentity.collaborator", "=", RequestContext.get().getCurrUserId());
                // Status "1" keeps only entries where the user still participates; the same pair
                // of conditions is used in filterContainerInit, so the F7 lookup and the combo
                // list offer the same organizations.
                QFilter statusQFilter = new QFilter("entryentity.colstatus", "=", "1");
                DynamicObject[] collaborators = REVIEWGROUP_REPOSITORY.query("entryentity,reviewactivity.id", new QFilter[]{userQFilter, statusQFilter});

                // Example: if the user's active entries sit in groups of activities 11 and 12,
                // both created by org 5, this set is {11, 12}, the next query returns two
                // activities, and the F7 offers org 5 only, because the org ids below are also
                // collected into a set.
                QFilter reviewActivityQFilter = new QFilter("id", "in", Arrays.stream(collaborators).map(d -> d.getLong("reviewactivity.id")).collect(Collectors.toSet()));
                DynamicObject[] activitys = COL_REVIEW_ACTIVITY_REPOSITORY.query("createorg", new QFilter[]{reviewActivityQFilter});
                // The added filter is on the organization id, so the F7 list shows just the
                // organizations collected above.
                args.addCustomQFilter(new QFilter("id", "in",  Arrays.stream(activitys).map(activity->activity.getLong("createorg.id")).collect(Collectors.toSet())));

                break;

            default:

                break;
        }
    }

    /**
     * 过滤条件初始化
     *
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);


        //创建组织参照本人收到的邀请函中的
        Set<ComboItem> createOrgComboItems = Sets.newHashSetWithExpectedSize(16);


        // 查询当前用户参与协同的活动
        QFilter userQFilter = new QFilter("entryentity.collaborator", "=", RequestContext.get().getCurrUserId());
        QFilter statusQFilter = new QFilter("entryentity.colstatus", "=", "1");//参与状态
        DynamicObject[] collaborators = REVIEWGROUP_REPOSITORY.query("entryentity,reviewactivity.id", new QFilter[]{userQFilter, statusQFilter});

        // Same derivation as in filterContainerBeforeF7Select: activity ids from the user's active
        // collaborator entries, then each activity's creating organization.
        QFilter reviewActivityQFilter = new QFilter("id", "in", Arrays.stream(collaborators).map(d -> d.getLong("reviewactivity.id")).collect(Collectors.toSet()));
        DynamicObject[] activitys = COL_REVIEW_ACTIVITY_REPOSITORY.query("createorg", new QFilter[]{reviewActivityQFilter});
        if (HRArrayUtils.isNotEmpty(activitys)) {
            List<String> actIds = Arrays.stream(activitys).map(act -> act.getPkValue().toString()).collect(Collectors.toList());
            // The ids are logged only when at least one activity was found.
            logger.info("ReviewActivityColList activitys: {}", actIds);
        }

        // One combo item per activity, captioned with the org name and valued with the org id as a
        // string; several activities from one org produce several items, and whether they merge in
        // the HashSet depends on ComboItem equality.
        for (DynamicObject activity : activitys) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(activity.getString("createorg.name")));
            comboItem.setValue(activity.getString("createorg.id"));
            comboItem.setDisable(false);
            comboItem.setItemVisible(true);
            createOrgComboItems.add(comboItem);
        }


        // 设置第一个常用过滤列的下拉数据
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        ((CommonBaseDataFilterColumn) commonFilterColumns.get(0)).setComboItems(Lists.newArrayList(createOrgComboItems));
    }

    /**
     * 打开单据前
     *
     * @param event
     */
    @Override
    public void beforeShowBill(final BeforeShowBillFormEvent event) {
        super.beforeShowBill(event);

        BillShowParameter billShowParameter = event.getParameter();
        Object activityId = billShowParameter.getPkId();
        // A null primary key skips both the permission check and the copying of custom parameters.
        if (activityId != null) {
            // 其他参与的管理协同人，可查看不可编辑
            ManagerItemUtil.checkPermByManagerItem(ManagerItemEnum.BASE_INFO, activityId, value -> {
                // The callback value tells whether the user is still a collaborator on this
                // activity; false shows a refresh prompt and cancels the open, true opens the bill
                // read-only.
                Boolean isCollaborator = (Boolean) value;
                if (!isCollaborator) {
                    getView().showConfirm(ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。", "ReviewActivityColList_0", "tdc-oatr-formplugin", new Object[0]), MessageBoxOptions.None);
                    event.setCancel(true);
                } else {
                    billShowParameter.setStatus(OperationStatus.VIEW);
                }
            });

            // 评估组、评估流程、校准会议，传递
            FormShowParameter listParameter = getView().getFormShowParameter();
            // Each key joins an operate key with the activity id, e.g. "openreviewgroup1001" for
            // activity 1001. A value the list holds for one activity is therefore copied onto the
            // bill only for that same activity.
            String groupPageKey = "openreviewgroup" + activityId;
            String processPageKey = "openreviewprocess" + activityId;
            String calibratePageKey = "opencalibratesession" + activityId;

            billShowParameter.setCustomParam(groupPageKey, listParameter.getCustomParam(groupPageKey));
            billShowParameter.setCustomParam(processPageKey, listParameter.getCustomParam(processPageKey));
            billShowParameter.setCustomParam(calibratePageKey, listParameter.getCustomParam(calibratePageKey));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        ReviewActivityFormService activityFormService = new ReviewActivityFormService();

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The three operation keys share one branch; the operate key is passed on unchanged, with
        // the focused row's id and the list's entity id, so the form service can tell them apart.
        switch (operateKey) {

            // 评估组
            case "openreviewgroup":
                // 评估流程
            case "openreviewprocess":
                // 校准会议
            case "opencalibratesession":

                BillList list = getView().getControl("billlistap");
                // The focused row, not the checked selection, identifies the activity the
                // operation applies to.
                Object focusActivityId = list.getFocusRowPkId();
                String entityId = list.getEntityId();

                activityFormService.checkPermAndShowView(operateKey, focusActivityId, entityId, this);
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
        // Only operation-column cells are handled; their formatted value is the list of operation
        // items, which the form service adjusts per row.
        if (e.getSource() instanceof ListOperationColumnDesc) {
            List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();

            // 列表操作列显示控制
            activityFormService.setOpColVisible(rowData, operationColItems);
        }
    }
}
