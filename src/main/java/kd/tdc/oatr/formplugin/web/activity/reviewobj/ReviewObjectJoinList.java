/*
 * Runs the review object list of a review activity, letting the user add talent files to a review
 * group and join selected review objects to a group. Both actions take two passes:
 * beforeDoOperation opens a selection list and cancels the first press, then closedCallBack
 * invokes the same operation key again with option parameters, and that second pass does the real
 * work. For adding, the picked talent files are checked, with messages collected in a map keyed by
 * talent file ID; files that passed become new or joined review objects, and the user sees either
 * an operation result or a license notice. For joining, the chosen group ID travels as the
 * reviewgroup option variable, and afterDoOperation refreshes the list once at least one row
 * succeeded.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertNoticeTypeEnum;
import kd.hr.hbp.bussiness.cert.HRCertPromptInfoTypeEnum;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.tdc.oatr.bussiness.application.ext.OatrPluginExternalService;
import kd.tdc.oatr.bussiness.application.ext.PermissionExternalService;
import kd.tdc.oatr.bussiness.application.ext.TalentFileQueryService;
import kd.tdc.oatr.bussiness.application.service.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewGroupService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectService;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;
import kd.tdc.tdcs.bussiness.domain.license.TDCSCertCommonHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 盘点对象加入列表
 */
public final class ReviewObjectJoinList extends HRDataBaseList implements ReviewActivityDetailCommon {

    /**
     * Serves both as the operation key of the add action and as the close-callback action ID of
     * the talent file picker, which lets closedCallBack recognise the picker's return and invoke
     * this same operation again.
     */
    public static final String DO_NOTHING_ADD_REVIEW_OBJ = "donothing_addreviewobj";
    /**
     * Has the same double role for joining: it is the operation key and also the close-callback
     * action ID of the review group picker.
     */
    public static final String DO_NOTHING_JOIN_REVIEW_OBJ = "donothing_joinreviewobj";

    /**
     * Guards and redirects the add and join operations. A first press with no reviewgroup option
     * variable opens a picker and cancels the operation. The second invocation from closedCallBack
     * skips the picker and reaches the existence and permission checks, which let it through
     * unless one of them fails.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        OatrPluginExternalService pluginExternalService = new OatrPluginExternalService();
        PermissionExternalService permissionExternalService = new PermissionExternalService();
        ReviewActivityApplicationService reviewActivityAppService = new ReviewActivityApplicationService();
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        ReviewActivityQueryService reviewActivityQueryService = new ReviewActivityQueryService();

        FormOperate operate = (FormOperate) args.getSource();
        String opKey = operate.getOperateKey();
        Long activityId = getActivityLongId(this.getView());
        // When the activity no longer exists the method returns without cancelling, so none of the
        // checks or pickers below run for that operation.
        boolean activityExists = reviewActivityQueryService.isExists(activityId);
        if (!activityExists) {
            return;
        }
        // Already joined talent file IDs are fetched once and used twice: to build the not-in
        // filter and to trim the person scope ID list.
        DynamicObject[] dynamicObjects = reviewObjectService.listJoinedReviewObjects(activityId);
        List<Long> joinedTalentFileIds = Arrays.stream(dynamicObjects)
                .map(obj -> obj.getLong("talentfile.id"))
                .collect(Collectors.toList());
        QFilter joinedTalentFiles = new QFilter("id", "not in", joinedTalentFileIds);
        // 检查盘点组存在性
        if (DO_NOTHING_ADD_REVIEW_OBJ.equals(opKey)) {
            // Only the first ID of the groupId custom parameter is checked, the same one
            // getGroupIdByFormParameter returns. An absent or empty list skips the check entirely.
            List<Long> groupIdList = (List<Long>) getView().getFormShowParameter().getCustomParam("groupId");
            if (CollectionUtils.isNotEmpty(groupIdList)) {
                boolean existsReviewGroup = reviewActivityAppService.isExistsReviewGroup(groupIdList.get(0));
                if (!existsReviewGroup) {
                    showGroupDeleteTip();
                    args.setCancel(true);
                    return;
                }
            }


        }
        // The picker opens only while the option has no reviewgroup variable. Whether the add call
        // made from closedCallBack carries that variable depends on setOptionParam.
        if (DO_NOTHING_ADD_REVIEW_OBJ.equals(opKey) && !operate.getOption().containsVariable("reviewgroup")) {
            String nodeId = (String) this.getView().getFormShowParameter().getCustomParam("nodeId");
            // These two navigation node values name no concrete group, so there is no group to add
            // the picked people to and the operation is refused.
            if ("notjoin".equals(nodeId) || "alreadyjoin".equals(nodeId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请在左侧导航选择需要加入的盘点组。", "ReviewObjectJoinList_0", "tdc-oatr-formplugin"));
                args.setCancel(true);
                return;
            }
            // A multi-select talent file list whose selection comes back through closedCallBack
            // under the add action ID.
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("tdcs_talentfile", true);
            showListForm.setCloseCallBack(new CloseCallBack(this, DO_NOTHING_ADD_REVIEW_OBJ));
            DynamicObject reviewActivity = reviewActivityQueryService.getReviewActivity(activityId);

            List<Long> orgIds = reviewActivityAppService.getActivityAdminorgIds(reviewActivity);

            String filterJson = reviewActivity.getString("perscopefilter_tag");
            QFilter personScopeQFilter = reviewActivityAppService.getPersonScopeQFilter(filterJson);
            List<QFilter> f7Filters = showListForm.getListFilterParameter().getQFilters();
            // A person scope filter exists only when the activity's perscopefilter_tag produces
            // one. In that case the matching IDs are computed up front and joined IDs are removed,
            // e.g. scope IDs [1,2,3] with joined [2] give the filter id in [1,3].
            if (personScopeQFilter != null) {
                List<Long> talentFilesIds = reviewActivityAppService.listTalentFilesIds(filterJson, orgIds);
                talentFilesIds.removeAll(joinedTalentFileIds);
                QFilter talentFilePersonScopeFilter = new QFilter("id", "in", talentFilesIds);
                f7Filters.add(talentFilePersonScopeFilter);
            }
            if (HRCollUtil.isNotEmpty(orgIds)) {
                f7Filters.add(new QFilter("affiliateadminorg", "in", orgIds));
            }
            // Excludes talent files already joined in this activity, whether or not a person scope
            // applies.
            f7Filters.add(joinedTalentFiles);
            // 处理下权限控制
            AuthorizedOrgResult userAdminOrgs = permissionExternalService.getUserAdminOrgs("oatr_reviewobject", "47150e89000000ac", "talentfile.affiliateadminorg", Maps.newHashMapWithExpectedSize(0));
            if (!userAdminOrgs.isHasAllOrgPerm()) {
                // 没有全行政组织权限，有部分行政组织权限
                List<Long> hasPermOrgIds = userAdminOrgs.getHasPermOrgs();
                f7Filters.add(new QFilter("affiliateadminorg", "in", hasPermOrgIds));
            }

            // 人员组权限
            DimValueResult valueResult = permissionExternalService.getDimValueResult("oatr_reviewobject", "47150e89000000ac", "empgroup");
            if (!valueResult.isAll()) {
                // 没有全人员组权限，有部分人员组权限
                Set<String> dimValueIdStr = valueResult.getDimValueIds();
                // Dimension values arrive as strings and are turned into Long for the filter. A
                // non-numeric value would throw NumberFormatException here.
                List<Long> dimValueIds = dimValueIdStr.stream().map(Long::valueOf).collect(Collectors.toList());
                f7Filters.add(new QFilter("empgroup", "in", dimValueIds));
            }
            // 组织权限
            HasPermOrgResult permOrgResult = permissionExternalService.getAllPermOrgs("oatr_reviewobject", "47150e89000000ac");
            if (!permOrgResult.hasAllOrgPerm()) {
                List<Long> hasPermOrgs = permOrgResult.getHasPermOrgs();
                f7Filters.add(new QFilter("org", "in", hasPermOrgs));
            }
            // 设置数据权限管控
            this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", "oatr_reviewobject");
            this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "talentfile.affiliateadminorg");
            this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
            // 任职经历是主任职
            QFilter assPriQFilter = new QFilter("assignment.isprimary", "=", "1");
            QFilter assStatusQFilter = new QFilter("assignment.assignmentstatus", "=", "1"); // 任职中
            QFilter assDeleteQFilter = new QFilter("assignment.isdeleted", "=", "0"); // 未删除的
            // 人员信息
            QFilter empPriQFilter = new QFilter("empposrel.isprimary", "=", "1");// 人员信息是主人员信息
            QFilter empCurrQFilter = new QFilter("empposrel.iscurrentdata", "=", "1"); // 人员信息是最新版本
            QFilter empDeleteQFilter = new QFilter("empposrel.isdeleted", "=", "0"); // 人员信息未删除
            QFilter dataStatus = new QFilter("datastatus", "=", "1"); // 业务状态启用
            f7Filters.add(assPriQFilter);
            f7Filters.add(assStatusQFilter);
            f7Filters.add(assDeleteQFilter);
            f7Filters.add(empPriQFilter);
            f7Filters.add(empCurrQFilter);
            f7Filters.add(empDeleteQFilter);
            f7Filters.add(dataStatus);
            // 外部扩展，动态条件
            pluginExternalService.setQueryTalentFileFilter("addReviewObj", activityId, f7Filters);
            this.getView().cacheFormShowParameter();
            this.getView().showForm(showListForm);
            // Cancelling stops this first press. The actual add happens only when closedCallBack
            // invokes the operation again with the picked rows.
            args.setCancel(true);
        }

        // Applies to every operation key that gets this far, including the add key right after its
        // picker was shown. A false result cancels the operation.
        if (!reviewObjListOpCheckCollaboratorPerm(this.getView(), opKey)) {
            args.setCancel(true);
            return;
        }
        if (DO_NOTHING_JOIN_REVIEW_OBJ.equals(opKey) && !operate.getOption().containsVariable("reviewgroup")) {
            // When checkPhysicalDataDelete reports that all selected rows are gone, the join is
            // cancelled before any group picker opens.
            boolean allDataDelete = checkPhysicalDataDelete(this.getView(), args, this.getSelectedRows());
            if (allDataDelete) {
                args.setCancel(true);
                return;
            }
            // The group picker lists only groups of this activity, further narrowed by
            // collaborateGroupFilter. Its close callback uses the same literal as the join
            // constant.
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("oatr_reviewgroup", true);
            showListForm.setCloseCallBack(new CloseCallBack(this, "donothing_joinreviewobj"));

            QFilter activityFilter = new QFilter("reviewactivity", "=", activityId);

            List<QFilter> qFilters = showListForm.getListFilterParameter().getQFilters();
            qFilters.add(activityFilter);

            collaborateGroupFilter(this.getView(), qFilters);

            // Single selection is what lets closedCallBack read only the first returned row.
            showListForm.setMultiSelect(false);

            this.getView().showForm(showListForm);
            args.setCancel(true);
        }

        // This is the second pass of joining, where reviewgroup holds the ID set in
        // closedCallBack. A group deleted in the meantime cancels the operation, and an empty
        // variable skips the check. A non-numeric value would make Long.parseLong throw.
        if (DO_NOTHING_JOIN_REVIEW_OBJ.equals(opKey)) {
            String reviewGroup = operate.getOption().getVariableValue("reviewgroup", null);
            if (StringUtils.isNotEmpty(reviewGroup)) {
                boolean existsReviewGroup = reviewActivityAppService.isExistsReviewGroup(Long.parseLong(reviewGroup));
                if (!existsReviewGroup) {
                    showGroupDeleteTip();
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * 提示盘点组已不存在
     */
    private void showGroupDeleteTip() {
        this.getView().showErrorNotification(ResManager.loadKDString("盘点组已不存在，无法继续操作，请刷新页面。",
                "ReviewObjectJoinList_9", "tdc-oatr-opplugin"));
    }

    /**
     * Acts only on a join that produced at least one successful primary key. It records
     * collaboration data for the activity, then clears the selection before refreshing, so rows
     * that were just joined do not stay selected.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        super.afterDoOperation(afterDoOperationEventArgs);
        ReviewActivityApplicationService reviewActivityAppService = new ReviewActivityApplicationService();

        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();

        if (DO_NOTHING_JOIN_REVIEW_OBJ.equals(operateKey) && !operationResult.getSuccessPkIds().isEmpty()) {
            reviewActivityAppService.recordCollaborationBusinessData(getActivityLongId(this.getView()));

            BillList bilList = this.getControl("billlistap");
            bilList.clearSelection();
            bilList.refresh();
        }
    }

    /**
     * Handles the return of both pickers. returnData must be a ListSelectedRowCollection, so a
     * picker closed with no selection, which returns null, triggers nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);
        ReviewActivityService reviewActService = new ReviewActivityService();
        TalentFileQueryService talentFileQueryService = new TalentFileQueryService();
        ReviewActivityApplicationService reviewActivityAppService = new ReviewActivityApplicationService();
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        Long activityId = getActivityLongId(this.getView());
        if (DO_NOTHING_ADD_REVIEW_OBJ.equals(actionId) && (returnData instanceof ListSelectedRowCollection)) {
            OperateOption operateOption = OperateOption.create();
            setOptionParam(this.getView(), operateOption);
            // The add operation runs first with the view's option params. The selection is
            // processed only if that operation succeeds.
            OperationResult operationResult = this.getView().invokeOperation(DO_NOTHING_ADD_REVIEW_OBJ, operateOption);
            if (operationResult.isSuccess()) {
                ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
                // Primary keys of the talent file list are cast to Long. talentIds keeps the
                // user's selection order, and the later sets and pairs are derived from it.
                List<Long> talentIds = listSelectedRows.stream().map(obj -> (Long) obj.getPrimaryKeyValue()).collect(Collectors.toList());
                DynamicObject[] talentFileDys = talentFileQueryService.listTalentFile(talentIds);

                // billCount counts the talent files actually loaded, which can be fewer than
                // talentIds when some selected files no longer exist.
                int billCount = talentFileDys.length;

                // Both maps are keyed by talent file ID, and the merge function keeps the first
                // entry if an ID appears twice.
                Map<Long, String> talentFilePkNumbers = Arrays.stream(talentFileDys)
                        .collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getString("employee.empnumber"), (k1, k2) -> k1));

                Map<Long, DynamicObject> talentFileObjIdMap = Arrays.stream(talentFileDys)
                        .collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity(), (k1, k2) -> k1));

                Map<Long, List<String>> errInfoMap = Maps.newHashMapWithExpectedSize(16);

                // A license check for the whole feature. A non-empty message shows a forbidden
                // notice and stops the add before any per-person check or object generation, even
                // though the add operation has already succeeded.
                String message = certValidate();
                if (HRStringUtils.isNotEmpty(message)) {
                    this.getView().showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.FORBIDDEN.getName(), null, message));
                    return;
                }

                Long reviewGroupId = getGroupIdByFormParameter();

                // Fills errInfoMap. Every talent file that gets a message is kept out of
                // generation through the exclusion set passed below.
                validateData(activityId, talentFileDys, talentFilePkNumbers, talentFileObjIdMap, errInfoMap);
                DynamicObject[] notJoinedReviewObjects = reviewObjectService.listNotJoinedReviewObjects(activityId);
                List<Long> notJoinedReviewObjIds = Arrays.stream(notJoinedReviewObjects)
                        .map(obj -> obj.getLong("talentfile.id"))
                        .collect(Collectors.toList());
                // Example: talentIds [1,2,3], not-joined IDs [2,5] and error keys {3,-1} give diff
                // [1] and intersection [2]. ID 3 is dropped because it failed a check, and the -1
                // marker matches no real ID.
                Pair<List<Long>, List<Long>> diffAndIntersection = getDiffAndIntersection(talentIds, notJoinedReviewObjIds, errInfoMap.keySet());
                reviewActivityAppService.generatorReviewObject(diffAndIntersection, activityId, reviewGroupId);
                // The admin org tree of the activity is saved after generation even when both
                // lists are empty.
                reviewActService.saveReviewObjAdminorgTree(Lists.newArrayList(activityId));

                // 有新增或加入的对象时记录协作业务数据并刷新
                if (CollectionUtils.isNotEmpty(diffAndIntersection.getLeft()) || CollectionUtils.isNotEmpty(diffAndIntersection.getRight())) {
                    reviewActivityAppService.recordCollaborationBusinessData(activityId);
                    this.getView().invokeOperation("refresh");
                }

                // 将所选人才档案ID回传给客户端
                List<String> talentIdsStrList = talentIds.stream().map(String::valueOf).collect(Collectors.toList());
                // The selected IDs, including ones that failed, go to the page cache as a JSON
                // list of strings, next to a client callback named addreviewobj_action.
                this.getView().addClientCallBack("addreviewobj_action");
                getView().getPageCache().put("addreviewobj_callbackdata", SerializationUtils.toJsonString(talentIdsStrList));

                // Runs last, so the result the user sees reflects which files were excluded by
                // validation.
                showOperateResult(talentIds, billCount, talentFilePkNumbers, errInfoMap, talentFileObjIdMap);
            }
        }
        if (DO_NOTHING_JOIN_REVIEW_OBJ.equals(actionId) && (returnData instanceof ListSelectedRowCollection)) {
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
            // Only the first row is read. This relies on the group picker having been set to
            // single selection in beforeDoOperation.
            ListSelectedRow listSelectedRow = listSelectedRows.get(0);
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();

            OperateOption operateOption = OperateOption.create();
            setOptionParam(this.getView(), operateOption);
            // Setting reviewgroup makes beforeDoOperation skip the group picker and instead check
            // that this group still exists.
            operateOption.setVariableValue("reviewgroup", String.valueOf(primaryKeyValue));
            this.getView().invokeOperation(DO_NOTHING_JOIN_REVIEW_OBJ, operateOption);
        }
    }

    /**
     * 从参数中获取盘点组
     *
     * @return 盘点组ID
     */
    private Long getGroupIdByFormParameter() {
        //获取参数中的盘点组
        List<Long> groupIdList = (List<Long>) getView().getFormShowParameter().getCustomParam("groupId");
        // Returns the first group ID of the groupId custom param, or 0L when it is absent or
        // empty. That 0L is then used as the group ID by hasPermCollaborator and
        // generatorReviewObject.
        if (CollectionUtils.isNotEmpty(groupIdList)) {
            return groupIdList.get(0);
        }
        return 0L;
    }

    /**
     * 校验数据
     *
     * @param activityId          盘点活动ID
     * @param talentFileDys       人才档案动态属性对象
     * @param talentFilePkNumbers 人才档案ID-工号
     * @param talentFileObjIdMap  人才档案ID-人才档案对象
     * @param errInfoMap          校验结果 key-人才档案ID value:校验结果
     */
    private void validateData(Long activityId, DynamicObject[] talentFileDys, Map<Long, String> talentFilePkNumbers, Map<Long, DynamicObject> talentFileObjIdMap, Map<Long, List<String>> errInfoMap) {
        // The checks run in a fixed order and append to the same per-ID message list, so one file
        // can collect several messages. The license check comes last and only examines files that
        // have no message yet.
        OatrPluginExternalService pluginExternalService = new OatrPluginExternalService();
        ReviewActivityQueryService reviewActivityQueryService = new ReviewActivityQueryService();
        //  盘点组当前用户是否具有该权限
        collaborationValidate(talentFileDys, talentFilePkNumbers, errInfoMap);
        //已加入对象校验
        joinedObjValidate(activityId, talentFileDys, talentFilePkNumbers, talentFileObjIdMap, errInfoMap);
        //人员范围校验
        DynamicObject reviewActivity = reviewActivityQueryService.getReviewActivity(activityId);
        personScopeValidate(talentFileDys, talentFilePkNumbers, errInfoMap, reviewActivity);
        //活动状态校验
        activityStatusValidate(talentFileDys, talentFilePkNumbers, errInfoMap, reviewActivity);
        //外部扩展校验
        pluginExternalService.addReviewObjExternalValidate(talentFileDys, talentFilePkNumbers, reviewActivity, errInfoMap);
        // A full-width colon that sits between the employee number and the message text in the
        // license messages.
        String split = ResManager.loadKDString("：", "ReviewObjectJoinList_3", "tdc-oatr-formplugin");
        //许可校验
        certValidate(Lists.newArrayList(talentFileObjIdMap.keySet()), talentFileObjIdMap, talentFilePkNumbers, split, errInfoMap);
    }

    /**
     * 活动状态校验
     *
     * @param talentFileDys       人员信息动态属性对象
     * @param talentFilePkNumbers 人才档案ID-工号
     * @param errInfoMap          错误提示 key-人员信息id value-错误提示
     * @param reviewActivity      盘点活动
     */
    private static void activityStatusValidate(DynamicObject[] talentFileDys, Map<Long, String> talentFilePkNumbers, Map<Long, List<String>> errInfoMap, DynamicObject reviewActivity) {
        // An activity-wide check: when getReviewActivityIng returns false, every selected file
        // gets the same message, so nothing at all is added.
        ReviewActivityQueryService reviewActivityQueryService = new ReviewActivityQueryService();
        boolean reviewActivityIng = reviewActivityQueryService.getReviewActivityIng(reviewActivity);
        if (!reviewActivityIng) {
            for (DynamicObject talentFile : talentFileDys) {
                long talentFileId = talentFile.getLong("id");
                String split = ResManager.loadKDString("：", "ReviewObjectJoinList_3", "tdc-oatr-formplugin");
                String errContent = ResManager.loadKDString("盘点活动状态为“进行中、待启动”，才能添加盘点对象。",
                        "ReviewObjectJoinList_5", "tdc-oatr-formplugin");
                // The employee number prefix is added only when several files are checked, e.g.
                // two files give "<number>：<text>", while a single file's message has no prefix.
                if (talentFileDys.length > 1) {
                    errContent = talentFilePkNumbers.get(talentFileId) + split + errContent;
                }
                List<String> errContentList = errInfoMap.get(talentFileId);
                if (HRCollUtil.isEmpty(errContentList)) {
                    errContentList = new ArrayList<>(10);
                }
                errContentList.add(errContent);
                errInfoMap.put(talentFileId, errContentList);
                // The -1 key is a marker that only these checks add and the license check never
                // does. showOperateResult removes it and uses its presence to tell ordinary check
                // failures apart from license-only failures.
                errInfoMap.put(-1L, new ArrayList<>(10));
            }
        }
    }


    /**
     * 人员范围校验
     *
     * @param talentFileDys       人员信息动态属性对象
     * @param talentFilePkNumbers 人才档案ID-工号
     * @param errInfoMap          错误提示 key-人员信息id value-错误提示
     * @param reviewActivity      盘点活动
     */
    private static void personScopeValidate(DynamicObject[] talentFileDys, Map<Long, String> talentFilePkNumbers, Map<Long, List<String>> errInfoMap, DynamicObject reviewActivity) {
        ReviewActivityApplicationService reviewActivityAppService = new ReviewActivityApplicationService();
        List<Long> orgIds = reviewActivityAppService.getActivityAdminorgIds(reviewActivity);
        // Scope members are looked up within the activity's admin orgs using the same tag as the
        // picker filter.
        DynamicObject[] talentFilesByPersonScope = reviewActivityAppService.listActivityTalentFilesByPersonScope(reviewActivity.getString("perscopefilter_tag"), orgIds);
        // An empty scope result means no person scope rule applies, and every selected file passes
        // this check.
        if (ArrayUtils.isNotEmpty(talentFilesByPersonScope)) {
            Set<Long> personScopeTalentFileIds = Arrays.stream(talentFilesByPersonScope)
                    .map(obj -> obj.getLong("id"))
                    .collect(Collectors.toSet());
            for (DynamicObject talentFile : talentFileDys) {
                long talentFileId = talentFile.getLong("id");
                if (!personScopeTalentFileIds.contains(talentFileId)) {
                    String name = talentFile.getString("employee.name");
                    String split = ResManager.loadKDString("：", "ReviewObjectJoinList_3", "tdc-oatr-formplugin");
                    String errContent = String.format(ResManager.loadKDString("%s不符合该盘点活动的人员范围规则。", "ReviewObjectJoinList_6", "tdc-oatr-formplugin"), name);
                    if (talentFileDys.length > 1) {
                        errContent = talentFilePkNumbers.get(talentFileId) + split + errContent;
                    }
                    List<String> errContentList = errInfoMap.get(talentFileId);
                    if (HRCollUtil.isEmpty(errContentList)) {
                        errContentList = new ArrayList<>(10);
                    }
                    errContentList.add(errContent);
                    errInfoMap.put(talentFileId, errContentList);
                    errInfoMap.put(-1L, new ArrayList<>(10));
                }
            }
        }
    }

    /**
     * 已加入对象校验
     *
     * @param activityId          盘点活动id
     * @param talentFileDys       人员信息动态属性对象
     * @param talentFilePkNumbers 人才档案ID-工号
     * @param talentFileObjIdMap  人员信息
     * @param errInfoMap          错误提示 key-人员信息id value-错误提示
     */
    private static void joinedObjValidate(Long activityId, DynamicObject[] talentFileDys, Map<Long, String> talentFilePkNumbers, Map<Long, DynamicObject> talentFileObjIdMap, Map<Long, List<String>> errInfoMap) {
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        DynamicObject[] joinedReviewObjects = reviewObjectService.listJoinedReviewObjects(activityId);
        Set<Long> joinedTalentFileIds = Arrays.stream(joinedReviewObjects)
                .map(obj -> obj.getLong("talentfile.id"))
                .collect(Collectors.toSet());
        // Only selected IDs that are already joined are queried again, so that each message can
        // name the person and the group they already belong to.
        List<Long> alreadyJoinedObj = talentFileObjIdMap.keySet().stream()
                .filter(joinedTalentFileIds::contains)
                .collect(Collectors.toList());
        DynamicObject[] alreadyJoinedDys = reviewObjectService.listJoinedReviewObjectsByTalentFileIds(activityId, alreadyJoinedObj);
        for (DynamicObject joinedObj : alreadyJoinedDys) {
            long talentFileId = joinedObj.getLong("talentfile.id");
            String name = joinedObj.getString("employee.name");
            String groupName = joinedObj.getString("reviewgroup.name");
            String split = ResManager.loadKDString("：", "ReviewObjectJoinList_3", "tdc-oatr-formplugin");
            String errContent = String.format(ResManager.loadKDString("“%1$s”已加入“%2$s”盘点组。",
                    "ReviewObjectJoinList_4", "tdc-oatr-formplugin"), name, groupName);
            if (talentFileDys.length > 1) {
                errContent = talentFilePkNumbers.get(talentFileId) + split + errContent;
            }
            List<String> errContentList = errInfoMap.get(talentFileId);
            if (HRCollUtil.isEmpty(errContentList)) {
                errContentList = new ArrayList<>(10);
            }
            errContentList.add(errContent);
            errInfoMap.put(talentFileId, errContentList);
            errInfoMap.put(-1L, new ArrayList<>(10));
        }
    }

    /**
     * 校验当前用户是否具有盘点组的协作权限
     *
     * @param talentFileDys       人员信息动态属性对象
     * @param talentFilePkNumbers 人才档案ID-工号
     * @param errInfoMap          错误提示 key-人员信息id value-错误提示
     */
    private void collaborationValidate(DynamicObject[] talentFileDys, Map<Long, String> talentFilePkNumbers, Map<Long, List<String>> errInfoMap) {
        ReviewGroupService reviewGroupService = new ReviewGroupService();
        String collaborationFlag = (String) this.getView().getFormShowParameter().getCustomParam("collaboration_flag");
        // Applies only when the list was opened with collaboration_flag "1". Permission is checked
        // for the group from the form parameter, and on failure every selected file is blocked.
        if ("1".equals(collaborationFlag)) {
            // 从参数中获取盘点组
            Long reviewGroupId = getGroupIdByFormParameter();
            boolean hasGroupPerm = reviewGroupService.hasPermCollaborator(reviewGroupId);
            if (!hasGroupPerm) {
                for (DynamicObject talentFile : talentFileDys) {
                    long talentFileId = talentFile.getLong("id");
                    String split = ResManager.loadKDString("：", "ReviewObjectJoinList_3", "tdc-oatr-formplugin");
                    String errContent = ResManager.loadKDString("你的权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                            "ReviewObjectJoinList_10", "tdc-oatr-opplugin");
                    if (talentFileDys.length > 1) {
                        errContent = talentFilePkNumbers.get(talentFileId) + split + errContent;
                    }
                    List<String> errContentList = errInfoMap.get(talentFileId);
                    if (HRCollUtil.isEmpty(errContentList)) {
                        errContentList = new ArrayList<>(10);
                    }
                    errContentList.add(errContent);
                    errInfoMap.put(talentFileId, errContentList);
                    errInfoMap.put(-1L, new ArrayList<>(10));
                }
            }
        }
    }

    /**
     * 提示操作结果
     *
     * @param talentIds           人员IDS
     * @param billCount           单据数
     * @param talentFilePkNumbers 人才档案ID-工号
     * @param errInfoMap          错误信息map
     * @param talentFileObjIdMap  人员信息
     */
    private void showOperateResult(List<Long> talentIds, int billCount, Map<Long, String> talentFilePkNumbers, Map<Long, List<String>> errInfoMap, Map<Long, DynamicObject> talentFileObjIdMap) {
        // Reports the outcome of an add. An empty errInfoMap means every file passed, and the user
        // gets a plain success notice.
        String opName = ResManager.loadKDString("添加", "ReviewObjectJoinList_1", "tdc-oatr-formplugin");
        // 校验失败的数据提示异常错误，成功数据提示成功
        if (MapUtils.isNotEmpty(errInfoMap)) {
            // The success IDs are the selection minus every ID that has a message. Removing the -1
            // marker afterwards does not change them, because no talent file ID equals -1.
            List<Object> successPkIds = Lists.newArrayList(talentIds);
            successPkIds.removeAll(errInfoMap.keySet());

            Map<Object, String> PkNumber = Maps.newHashMapWithExpectedSize(talentFilePkNumbers.size());
            PkNumber.putAll(talentFilePkNumbers);
            // When the marker was present, all messages go into an operation result dialog.
            // Without it, every entry came from the license check and a license notice is shown
            // instead.
            List<String> removed = errInfoMap.remove(-1L);
            if (removed != null) {
                OperationResult assembleOperationResult = assembleOperationResult(PkNumber, billCount, opName, successPkIds, errInfoMap);
                this.getView().showOperationResult(assembleOperationResult, opName);
            } else {
                // With several license failures the notice lists the names joined by "、". With
                // exactly one it shows that person's name and number, using empty text if the
                // talent file was not loaded.
                if (errInfoMap.size() > 1) {
                    String names = errInfoMap.keySet().stream()
                            .map(talentFileId -> Optional.ofNullable(talentFileObjIdMap.get(talentFileId))
                                    .map(dyn -> dyn.getString("name"))
                                    .orElse(""))
                            .collect(Collectors.joining("、"));
                    String message = TDCSCertCommonHelper.getMulPersonErrorHtmlMessage(names);
                    this.getView().showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.ENCODE.getName(), null, message));
                } else {
                    Long talentFileId = errInfoMap.keySet().stream().findFirst().orElse(0L);
                    DynamicObject talentFile = talentFileObjIdMap.get(talentFileId);
                    Optional<DynamicObject> talentFileOption = Optional.ofNullable(talentFile);
                    String message = ResManager.loadKDString("<p>{0}（{1}）<font " + "color=\"#FF5F1F\">许可校验异常</font>，"
                                    + "无法执行该操作，请联系系统管理员确认许可信息。</p>", "ReviewObjectJoinList_11", "tdc-oatr-formplugin",
                            talentFileOption.map(obj -> obj.getString("name")).orElse(""),
                            talentFileOption.map(obj -> obj.getString("number")).orElse(""));
                    this.getView().showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.FORBIDDEN.getName(), null, message));
                }
            }
        } else {
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功。",
                    "ReviewObjectJoinList_2", "tdc-oatr-formplugin"), opName));
        }
    }

    /**
     * @param pkNumbers    billNos
     * @param billCount    bill count
     * @param opName       operate name
     * @param successPkIds 成功pk集合
     * @param errInfoMap   错误信息key errInfoMap key-pk，value-错误信息集合
     * @return Operation result
     */
    private static OperationResult assembleOperationResult(Map<Object, String> pkNumbers, int billCount, String opName, List<Object> successPkIds, Map<Long, List<String>> errInfoMap) {
        // billNos maps talent file IDs to employee numbers for the result dialog. showMessages
        // drops a message text already shown for any ID, so a repeated text appears once, under
        // the first ID in map iteration order.
        OperationResult operationResult = new OperationResult();
        operationResult.setBillNos(pkNumbers);
        operationResult.setBillCount(billCount);
        operationResult.setSuccessPkIds(successPkIds);
        Set<String> showMessages = new HashSet<>(16);
        errInfoMap.forEach((pk, messages) -> {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.FatalError, pk);
            for (String message : messages) {
                if (showMessages.contains(message)) {
                    continue;
                }
                showMessages.add(message);
                operateErrorInfo.setMessage(message);
                operateErrorInfo.setTitle(opName);
                operationResult.addErrorInfo(operateErrorInfo);
            }
        });
        return operationResult;
    }

    /**
     * 获取两个List的差集和交集
     *
     * @param listA  lista
     * @param listB  listB
     * @param values 需从结果中排除的值
     * @return Pair【差集，交集】
     */
    public static Pair<List<Long>, List<Long>> getDiffAndIntersection(List<Long> listA, List<Long> listB, Collection<Long> values) {
        // diff keeps listA's order. removeAll drops every occurrence of a value, while retainAll
        // keeps duplicates from listA, e.g. A [1,1,2] and B [1] give diff [2] and intersection
        // [1,1]. values is subtracted from both results.
        List<Long> diff = new ArrayList<>(listA);
        diff.removeAll(listB);
        List<Long> intersection = new ArrayList<>(listA);
        intersection.retainAll(listB);
        diff.removeAll(values);
        intersection.removeAll(values);
        return Pair.of(diff, intersection);
    }

    /**
     * 许可校验
     *
     * @param talentIds           人才档案ID
     * @param talentFileObjIdMap  人才档案ID-人才档案对象
     * @param talentFilePkNumbers 人才档案ID-工号
     * @param separator           分隔符
     * @param errInfoMap          人员维度错误信息
     */
    private void certValidate(List<Long> talentIds, Map<Long, DynamicObject> talentFileObjIdMap, Map<Long, String> talentFilePkNumbers, String separator, Map<Long, List<String>> errInfoMap) {
        TalentFileQueryService talentFileQueryService = new TalentFileQueryService();
        // Talent files are loaded again here, and an empty result means no license check is done.
        DynamicObject[] talentFileList = talentFileQueryService.listTalentFile(talentIds);
        if (null == talentFileList || talentFileList.length == 0) {
            return;
        }
        // 构建员工ID维度数据
        Map<Long, List<Long>> empIdMappingTalentIdMap = new HashMap<>(16);
        for (DynamicObject talentFile : talentFileList) {
            long empId = talentFile.getLong("employee_id");
            long talentFileId = talentFile.getLong("id");
            List<Long> talentFileIdList = empIdMappingTalentIdMap.get(empId);
            if (HRCollUtil.isEmpty(talentFileIdList)) {
                talentFileIdList = new ArrayList<>(10);
            }
            talentFileIdList.add(talentFileId);
            empIdMappingTalentIdMap.put(empId, talentFileIdList);
        }
        Collection<Long> errTalentIds = errInfoMap.keySet();
        // 获取员工ID集合
        List<Long> empIdList = Arrays.stream(talentFileList).filter(talentFile -> !errTalentIds.contains(talentFile.getLong("id"))).map(dynamic -> dynamic.getLong("employee_id")).collect(Collectors.toList());
        if (HRCollUtil.isEmpty(empIdList)) {
            return;
        }
        // 许可校验
        Map<String, Object> certResultMap = TDCSCertCommonHelper.verifyCertByEmployeeIds("32J2T2KEXE6T", "oatr_reviewobject", empIdList);
        // 许可状态
        Object state = certResultMap.get("STATE");
        // Both the NORMAL and FORBID states add no messages. Only FAIL adds messages.
        if ("NORMAL".equals(state)) {
            // 正常状态
            return;
        }
        if ("FORBID".equals(state)) {
            return;
        }
        // 异常情况，则提示 个人档案/xxxx不存在/存在异常数据
        if ("FAIL".equals(state)) {
            // 1.获取不存在的员工集合
            List<Long> failPersonIdList = Lists.newArrayList();
            if (null != certResultMap.get("NEXISTID")) {
                // The ID lists are converted through JSON into an ArrayList. Employees that do not
                // exist and employees with exceptional data get the same message.
                List<Long> nExistPersonIdList = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(certResultMap.get("NEXISTID")), ArrayList.class);
                failPersonIdList.addAll(nExistPersonIdList);
            }
            // 2.获取存在异常的人员集合
            if (null != certResultMap.get("EXCEPTID")) {
                List<Long> exceptPersonIdList = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(certResultMap.get("EXCEPTID")), ArrayList.class);
                failPersonIdList.addAll(exceptPersonIdList);
            }

            failPersonIdList.forEach(failPersonId -> {
                List<Long> talentIdList = empIdMappingTalentIdMap.get(failPersonId);
                if (HRCollUtil.isEmpty(talentIdList)) {
                    return;
                }
                for (Long talentId : talentIdList) {
                    DynamicObject dynamicObject = talentFileObjIdMap.get(talentId);
                    if (null == dynamicObject) {
                        return;
                    }
                    String name = dynamicObject.getString("name");
                    String errorInfo = ResManager.loadKDString("{0}许可校验异常，无法执行该操作，请联系系统管理员确认许可信息。", "ReviewObjectJoinList_7", "tdc-oatr-formplugin", name);
                    // Unlike the other checks, license messages always carry the employee number
                    // prefix and never add the -1 marker, which is what lets showOperateResult
                    // recognise a license-only failure.
                    String errContent = talentFilePkNumbers.get(talentId) + separator + errorInfo;
                    List<String> errContentList = errInfoMap.get(talentId);
                    if (HRCollUtil.isEmpty(errContentList)) {
                        errContentList = new ArrayList<>(10);
                    }
                    errContentList.add(errContent);
                    errInfoMap.put(talentId, errContentList);
                }
            });

        }
    }


    /**
     * Checks the license for the feature as a whole, independent of any person. It returns the
     * forbidden HTML only when infoType equals FORBIDDEN, and an empty string, meaning continue,
     * for an empty result or any other type.
     */
    private static String certValidate() {
        Map<String, Object> certResultMap = TDCSCertCommonHelper.verifyCert("32J2T2KEXE6T", "oatr_reviewobject");
        if (kd.bos.orm.util.CollectionUtils.isEmpty(certResultMap)) {
            return "";
        }
        // 许可状态：异常/不存在
        Object infoTypeObj = certResultMap.get("infoType");
        if (HRCertPromptInfoTypeEnum.FORBIDDEN.getName().equals(infoTypeObj)) {
            return TDCSCertCommonHelper.getForbiddenHtmlMessage();
        }
        return "";
    }

}
