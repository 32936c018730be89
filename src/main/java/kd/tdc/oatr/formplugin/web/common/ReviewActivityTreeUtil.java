/*
 * Builds the review-object tree of a review activity in three shapes: a list of maps for client
 * trees, a TreeNode hierarchy under a "root" node, and an F7 TreeNode rooted at the "alreadyjoin"
 * node. Each builder loads the permission-filtered review objects and the review groups the user
 * may see, limited to groups where the user is an active collaborator when collaborate is "1". It
 * keeps only objects whose group is among those groups and, when an extension plugin enables
 * filtering, whose id the plugin returned. Group and "already joined" labels carry counts taken
 * from the kept objects. The "not joined" node appears only when the activity's person-scope
 * config allows it, and counts all loaded objects that have no group.
 */
package kd.tdc.oatr.formplugin.web.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.tdc.oatr.business.extpoint.reviewobject.EnableTreeListFilterEventArgs;
import kd.sdk.tdc.oatr.business.extpoint.reviewobject.IReviewObjectTreeListExtPlugin;
import kd.tdc.oatr.bussiness.application.service.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityQueryService;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.common.utils.PropUtils;

/**
 * 活动树构建工具类
 */
public abstract class ReviewActivityTreeUtil {

    private static final Log LOG = LogFactory.getLog(ReviewActivityTreeUtil.class);


    /**
     * 构建活动评审对象树
     *
     * @param activityId    评审活动id
     * @param collaborate   是否为协作者    1：是   0：否
     * @return 树结构
     */
    public static List<Map<String, Object>> buildReviewObjectTree(Object activityId, final String collaborate) {
        ReviewActivityApplicationService activityApplicationService = new ReviewActivityApplicationService();
        ReviewActivityQueryService activityQueryService = new ReviewActivityQueryService();
        // A null activity returns an empty list before any query runs.
        if (activityId == null) {
            return new ArrayList<>(10);
        }

        // Only the exact string "1" means collaborator; null, "0" or any other value does not.
        boolean isCollaborator = "1".equals(collaborate);
        // 根据权限控制查询到的评审对象
        DynamicObject[] reviewObjectDOArr = getReviewObject(activityId);
        // The same user id feeds both the group query and the extension plugin arguments.
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject[] groupInfos = getGroupInfo(activityId, currUserId, isCollaborator);

        // 根据权限控制查出的评审组，将评审对象中评审组无对应权限的下线
        List<Long> groupIdList = Arrays.stream(groupInfos).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // 扩展插件根据条件过滤的评审对象，单号筛选
        long activityIdLong = Long.parseLong(activityId.toString());
        Map<String, Object> extFilterReviewObjectIdMap = getExtFilterReviewObjectId(activityIdLong, currUserId, isCollaborator);

        // 注解1，2，3
        // 已加入盘点的评审对象
        DynamicObject[] alrJoinReviewObjDOArr = Arrays.stream(reviewObjectDOArr).filter(dy -> groupIdList.contains(dy.getLong(PropUtils.getIdDot("reviewgroup"))))
                .filter(dy -> {
                    Boolean isFilter = (Boolean) extFilterReviewObjectIdMap.get("isFilter");
                    if (isFilter) {
                        List<Long> extFilterReviewObjectIdList = (List<Long>) extFilterReviewObjectIdMap.get("reviewObjectId");
                        return extFilterReviewObjectIdList.contains(dy.getLong("id"));
                    }
                    // 没过滤，直接通过
                    return true;
                })
                .toArray(DynamicObject[]::new);
        List<Map<String, Object>> treeData = new ArrayList<>(10);
        // 创建已加入节点
        Map<String, Object> alreadyJoinNode = new HashMap<>(16);
        // Top-level nodes use "root" as parentId, but no root entry is added to the list.
        alreadyJoinNode.put("id", "alreadyjoin");
        alreadyJoinNode.put("text", getAlreadyJoinName(alrJoinReviewObjDOArr));
        alreadyJoinNode.put("parentId", "root");
        // 创建已加入子节点
        List<Map<String, Object>> childrenNodeList = new ArrayList<>(10);
        for (DynamicObject groupInfo : groupInfos) {
            Map<String, Object> childTreeNode = new HashMap<>(16);
            // The group id is turned into a string to serve as the node id, and
            // getGroupInfo(String, Object) parses it back with Long.valueOf.
            childTreeNode.put("id", String.valueOf(groupInfo.getLong("id")));
            childTreeNode.put("text", getReviewGroupName(alrJoinReviewObjDOArr, groupInfo));
            childTreeNode.put("parentId", "alreadyjoin");
            // Only group nodes show edit and delete buttons; the two top-level nodes set both
            // flags to false.
            childTreeNode.put("showEditBtn",true);
            childTreeNode.put("showDeleteBtn",true);
            childrenNodeList.add(childTreeNode);
        }
        alreadyJoinNode.put("children", childrenNodeList);
        alreadyJoinNode.put("showEditBtn",false);
        alreadyJoinNode.put("showDeleteBtn",false);
        treeData.add(alreadyJoinNode);

        // 根据活动id获取评审活动对象
        DynamicObject reviewActivity = activityQueryService.getReviewActivity(activityId);
        // If the activity cannot be loaded, the tree is returned without the "not joined" node.
        if(HRObjectUtils.isEmpty(reviewActivity)){
            return treeData;
        }

        // 是否显示未加入盘点节点
        boolean showNotJoinNode = activityApplicationService.activityConfigPersonScope(reviewActivity.getString("perscopefilter_tag"));
        if(showNotJoinNode){
            // 未加入盘点节点
            Map<String, Object> notJoinNode = new HashMap<>(16);
            notJoinNode.put("id","notjoin");
            // This count uses the full loaded array, not the group- and plugin-filtered one, so
            // objects hidden from the groups still count here.
            notJoinNode.put("text",getNotJoinName(reviewObjectDOArr));
            notJoinNode.put("parentId", "root");
            notJoinNode.put("showEditBtn",false);
            notJoinNode.put("showDeleteBtn",false);
            treeData.add(notJoinNode);
        }

        return treeData;
    }


    /**
     * 构建活动评审对象树
     *
     * @param activityId    评审活动id
     * @param collaborate   是否为协作者    1：是   0：否
     * @return 树结构
     */
    public static TreeNode buildReviewObjTree(Object activityId, final String collaborate) {
        ReviewActivityApplicationService activityApplicationService = new ReviewActivityApplicationService();
        ReviewActivityQueryService activityQueryService = new ReviewActivityQueryService();

        // 初始化根节点，设置展开
        TreeNode rootNode = new TreeNode(null, "root", "", true);
        rootNode.setIsOpened(true);

        // 活动为空，直接返回根节点
        if (activityId == null) {
            return rootNode;
        }

        boolean isCollaborator = "1".equals(collaborate);
        // 根据权限控制查询到的评审对象
        DynamicObject[] reviewObjectDOArr = getReviewObject(activityId);
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject[] groupInfos = getGroupInfo(activityId, currUserId, isCollaborator);

        // 根据权限控制查出的评审组，将评审对象中评审组无对应权限的下线
        List<Long> groupIdList = Arrays.stream(groupInfos).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // 扩展插件根据条件过滤的评审对象，单号筛选
        long activityIdLong = Long.parseLong(activityId.toString());
        Map<String, Object> extFilterReviewObjectIdMap = getExtFilterReviewObjectId(activityIdLong, currUserId, isCollaborator);

        // 注解1，2，3
        // 已加入盘点的评审对象
        DynamicObject[] alrJoinReviewObjDOArr = Arrays.stream(reviewObjectDOArr).filter(dy -> groupIdList.contains(dy.getLong(PropUtils.getIdDot("reviewgroup"))))
                .filter(dy -> {
                    Boolean isFilter = (Boolean) extFilterReviewObjectIdMap.get("isFilter");
                    if (isFilter) {
                        List<Long> extFilterReviewObjectIdList = (List<Long>) extFilterReviewObjectIdMap.get("reviewObjectId");
                        return extFilterReviewObjectIdList.contains(dy.getLong("id"));
                    }
                    // 没过滤，直接通过
                    return true;
                })
                .toArray(DynamicObject[]::new);

        // 创建已加入节点
        TreeNode alreadyJoinNode = new TreeNode("root", "alreadyjoin", getAlreadyJoinName(alrJoinReviewObjDOArr));
        // The "already joined" node is opened so its group children are visible at once; the "not
        // joined" node has no children and stays closed.
        alreadyJoinNode.setIsOpened(true);
        rootNode.addChild(alreadyJoinNode);
        // 创建已加入子节点
        for (DynamicObject groupInfo : groupInfos) {
            TreeNode treeNode = new TreeNode("alreadyjoin", String.valueOf(groupInfo.getLong("id")), getReviewGroupName(alrJoinReviewObjDOArr, groupInfo));
            alreadyJoinNode.addChild(treeNode);
        }

        // 根据活动id获取评审活动对象
        DynamicObject reviewActivity = activityQueryService.getReviewActivity(activityId);
        if(HRObjectUtils.isEmpty(reviewActivity)){
            return rootNode;
        }

        // 是否显示未加入盘点节点
        boolean showNotJoinNode = activityApplicationService.activityConfigPersonScope(reviewActivity.getString("perscopefilter_tag"));
        if(showNotJoinNode){
            // 未加入盘点节点
            TreeNode notJoinNode = new TreeNode("root", "notjoin", getNotJoinName(reviewObjectDOArr));
            rootNode.addChild(notJoinNode);
        }

        return rootNode;

    }

    /**
     * 构建评审对象F7树
     *
     * @param activityId    评审活动id
     * @param collaborate   是否为协作者    1：是   0：否
     * @return 树结构
     */
    public static TreeNode buildReviewObjF7Tree(Object activityId, final String collaborate) {
        // 初始化根节点
        TreeNode rootNode = new TreeNode(null, "alreadyjoin", getAlreadyJoinName(new DynamicObject[]{}), true);

        // 活动为空，直接返回根节点
        if (activityId == null) {
            // For a null activity the placeholder root carries the "already joined" label with a
            // count of 0, built from the empty array.
            return rootNode;
        }

        boolean isCollaborator = "1".equals(collaborate);
        // 根据权限控制查询到的评审对象
        DynamicObject[] reviewObjectDOArr = getReviewObject(activityId);
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject[] groupInfos = getGroupInfo(activityId, currUserId, isCollaborator);

        // 根据权限控制查出的评审组，将评审对象中评审组无对应权限的下线
        List<Long> groupIdList = Arrays.stream(groupInfos).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // 扩展插件根据条件过滤的评审对象，单号筛选
        long activityIdLong = Long.parseLong(activityId.toString());
        Map<String, Object> extFilterReviewObjectIdMap = getExtFilterReviewObjectId(activityIdLong, currUserId, isCollaborator);

        // 注解1，2，3
        // 已加入盘点的评审对象
        DynamicObject[] alrJoinReviewObjDOArr = Arrays.stream(reviewObjectDOArr).filter(dy -> groupIdList.contains(dy.getLong(PropUtils.getIdDot("reviewgroup"))))
                .filter(dy -> {
                    Boolean isFilter = (Boolean) extFilterReviewObjectIdMap.get("isFilter");
                    if (isFilter) {
                        List<Long> extFilterReviewObjectIdList = (List<Long>) extFilterReviewObjectIdMap.get("reviewObjectId");
                        return extFilterReviewObjectIdList.contains(dy.getLong("id"));
                    }
                    // 没过滤，直接通过
                    return true;
                })
                .toArray(DynamicObject[]::new);

        // 创建已加入节点
        rootNode = new TreeNode(null, "alreadyjoin", getAlreadyJoinName(alrJoinReviewObjDOArr), true);
        rootNode.setIsOpened(true);
        // 创建已加入子节点
        for (DynamicObject groupInfo : groupInfos) {
            TreeNode treeNode = new TreeNode("alreadyjoin", String.valueOf(groupInfo.getLong("id")), getReviewGroupName(alrJoinReviewObjDOArr, groupInfo));
            rootNode.addChild(treeNode);
        }

        return rootNode;
    }

    /**
     * 获取扩展插件根据条件过滤的评审对象ID
     *
     * @param activity      评审活动ID
     * @param userId        当前用户ID
     * @param collaborate   是否协作者
     * @return  结果
     */
    private static Map<String, Object> getExtFilterReviewObjectId(long activity, long userId, final boolean collaborate) {
        // The lambda cannot assign locals, so the id list and the one-entry map serve as mutable
        // holders for the plugin outcome.
        List<Long> reviewObjectIdList = new ArrayList<>(10);
        Map<String, Boolean> isFilterMap = new HashMap<>(1);
        isFilterMap.put("isFilter", false);
        // 根据插件过滤
        HRPluginProxy<IReviewObjectTreeListExtPlugin> pluginProxy = HRPlugInProxyFactory.create(
                null, IReviewObjectTreeListExtPlugin.class,
                "kd.sdk.tdc.oatr.business.extpoint.reviewobject.IReviewObjectTreeListExtPlugin",
                null);
        pluginProxy.callReplaceIfPresent(plugin -> {
            // A null plugin leaves isFilter false. The callback's return value of null carries
            // nothing; the result is read from the holders.
            if (plugin != null) {
                EnableTreeListFilterEventArgs eventArgs = new EnableTreeListFilterEventArgs(activity, userId, collaborate);
                plugin.onEnableTreeListNumberFilter(eventArgs);
                boolean isNeedFilter = eventArgs.isEnableFilter();
                // Enabling the filter sets isFilter true even when the plugin supplies no ids,
                // which makes the tree builders drop every object.
                if (isNeedFilter) {
                    List<Long> reviewObjIds = eventArgs.getFilterReviewObjectIds();
                    if (HRCollUtil.isNotEmpty(reviewObjIds)) {
                        reviewObjectIdList.addAll(reviewObjIds);
                    }
                    isFilterMap.put("isFilter", true);
                }
            }
            return null;
        });

        // The keys "isFilter" (Boolean) and "reviewObjectId" (List<Long>) are read back with casts
        // by the three tree builders.
        Map<String, Object> result = new HashMap<>(16);
        result.put("isFilter", isFilterMap.get("isFilter"));
        result.put("reviewObjectId", reviewObjectIdList);
        return result;
    }

    /**
     * 活动的全部评审对象  根据权限控制
     *
     * @param activityId 评审活动ID
     * @return 结果
     */
    private static DynamicObject[] getReviewObject(Object activityId) {
        ReviewActivityQueryService activityQueryService = new ReviewActivityQueryService();
        // Permission filtering of review objects happens inside getReviewObjectWithPerm; nothing
        // else is applied here.
        return activityQueryService.getReviewObjectWithPerm(activityId);
    }

    /**
     * 查询评审活动下有权限的评审组基础信息
     *
     * @param activityId     评审活动id
     * @param currUserId     当前用户id
     * @param isCollaborator 是否协作者
     * @return 评审组
     */
    public static DynamicObject[] getGroupInfo(Object activityId, long currUserId, boolean isCollaborator) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("oatr_reviewgroup");
        QFilter activityQF = new QFilter("reviewactivity", "=", activityId);
        // For non-collaborators userQF stays null. Collaborators are limited to groups whose
        // entries list them with colstatus "1".
        QFilter userQF = null;
        if (isCollaborator){
            userQF = new QFilter("entryentity.collaborator", "=", currUserId);
            userQF.and(new QFilter("entryentity.colstatus","=", "1"));
        }
        // The data rule is taken for the current request user, even though currUserId is also
        // passed in.
        QFilter dataRuleFilter = PermissionServiceHelper.getDataRule(RequestContext.get().getCurrUserId(), "32J2T2KEXE6T", "oatr_reviewgroup", "47150e89000000ac");
        // The sort order, sortnum descending then number ascending, fixes the order of group child
        // nodes in every tree.
        return serviceHelper.queryOriginalArray("number,name,id,sortnum", new QFilter[]{activityQF, userQF, dataRuleFilter}, "sortnum desc,number asc");
    }

    /**
     * 根据ID 查询评审组基础信息
     *
     * @param groupId    评审组id
     * @param activityId 评审活动id
     * @return 评审组
     */
    public static DynamicObject getGroupInfo(String groupId, Object activityId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("oatr_reviewgroup");
        QFilter activityQF = new QFilter("reviewactivity", "=", activityId);
        // groupId must be a numeric string, because Long.valueOf throws NumberFormatException
        // otherwise. The activity filter ties the lookup to the given activity.
        QFilter numberQF = new QFilter("id", "=", Long.valueOf(groupId));
        return serviceHelper.queryOriginalOne("number,name,id,sortnum", new QFilter[]{activityQF, numberQF});
    }

    /*
     * 注解1，未加入盘点
    */
    private static String getNotJoinName(DynamicObject[] reviewObjectDOArr) {
        // The localized label is followed by the count of objects with a null reviewgroup, in
        // parentheses. Example: 5 loaded objects, 2 without a group, give the label followed by
        // "(2)".
        return String.join("", ResManager.loadKDString("未加入盘点对象", "ReviewActivityTreeUtil_0", "tdc-oatr-formplugin", new Object[0]), "(", Arrays.stream(reviewObjectDOArr).filter(dy -> Objects.isNull(dy.get("reviewgroup"))).count() + "", ")");
    }

    /*
     * 注解2，评审组
     */
    private static String getReviewGroupName(DynamicObject[] reviewObjectDOArr, DynamicObject groupInfo) {
        // Counts objects in one of four statuses (WAIT_START, GOING_UNCHECK, GOING_CHECK, END)
        // whose group id equals this group's id. Example: group "A" holds 3 kept objects, one in
        // another status, giving "A(2)".
        return String.join("", groupInfo.getString("name"), "(" + Arrays.stream(reviewObjectDOArr)
                .filter(dy -> Arrays.asList(ObjectStatusEnum.WAIT_START.getCode(), ObjectStatusEnum.GOING_UNCHECK.getCode(), ObjectStatusEnum.GOING_CHECK.getCode(),ObjectStatusEnum.END.getCode()).contains(dy.getString("reviewstatus"))).filter(dy -> dy.getLong(PropUtils.getIdDot("reviewgroup"))==groupInfo.getLong("id")).count() + "", ")");
    }

    /*
     * 注解3，已加入盘点
     */
    private static String getAlreadyJoinName(DynamicObject[] alrJoinReviewObjDOArr) {
        // Uses the same four statuses as the group labels, plus a non-null reviewgroup, over the
        // already filtered array.
        return String.join("", ResManager.loadKDString("已加入盘点对象", "ReviewActivityTreeUtil_1", "tdc-oatr-formplugin", new Object[0]), "(", Arrays.stream(alrJoinReviewObjDOArr).filter(dy -> Objects.nonNull(dy.get("reviewgroup")))
                .filter(dy -> Arrays.asList(ObjectStatusEnum.WAIT_START.getCode(), ObjectStatusEnum.GOING_UNCHECK.getCode(), ObjectStatusEnum.GOING_CHECK.getCode(), ObjectStatusEnum.END.getCode()).contains(dy.getString("reviewstatus"))).count() + "", ")");
    }
}
