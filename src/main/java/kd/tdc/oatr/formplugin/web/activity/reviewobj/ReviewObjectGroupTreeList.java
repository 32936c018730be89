/*
 * Drives the custom tree control beside a review-activity list: it builds the tree for the current
 * activity, sends it to the client with setData, and keeps a flat id/text copy in the page cache
 * under "treeViewData" for searching. Client custom events (click, edit, delete) and the two
 * buttons choose a node or open modal group forms; close callbacks and finished operations rebuild
 * the tree. Choosing a node writes the "groupId" list and "nodeId" into the form's custom params,
 * and the list is refreshed from them. The page cache also holds the last search as "nodeId#text",
 * so repeated searches can step through matches.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.IFormController;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewActivityQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewGroupService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectService;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;
import kd.tdc.oatr.common.utils.PermItemName;
import kd.tdc.oatr.common.utils.ReviewPermUtils;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;
import kd.tdc.oatr.formplugin.web.common.ReviewActivityTreeUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 盘点活动-盘点对象组左侧树
 *
 */
public final class ReviewObjectGroupTreeList extends StandardTreeListPlugin implements ReviewActivityDetailCommon {

    private static final Log LOGGER = LogFactory.getLog(ReviewObjectGroupTreeList.class);

    private static final String BTN_MORE = "btnmore";
    private static final String BTN_NEW_GROUP = "btnnewgroup";
    private static final String BTN_NEW = "btnnew";
    private static final String BTN_EDIT = "btnedit";
    private static final String BTN_DEL = "btndel";
    /**
     * Action ids given to CloseCallBack when the add or edit group form is opened; closedCallBack
     * compares them to decide whether to reload around the stored nodeId or around the id the add
     * form returns.
     */
    private static final String CLOSE_GROUP_ADD = "closeGroupAdd";
    private static final String CLOSE_GROUP_EDIT = "closeGroupEdit";

    /**
     * Removes any plugin registered under the named class from the form config before the form
     * opens, so its handlers do not also run on this form.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs evt) {
        super.preOpenForm(evt);

        evt.getFormShowParameter().getFormConfig().getPlugins()
                .removeIf(plugin -> plugin.getClassName().equals("kd.tdc.oatr.formplugin.web.activity.reviewobj.ReviewObjectTreeList"));
    }


    /**
     * Only the two buttons get click listeners here; edit and delete of a group reach this plugin
     * as custom events from the tree control instead.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        // 注册按钮的监听事件
        addClickListeners(BTN_MORE, BTN_NEW_GROUP);
    }


    /**
     * The first render uses the event name "loadData" with "alreadyjoin" active; because that id
     * is not numeric, the collaborator info panel stays hidden.
     */
    @Override
    public void initializeTree(EventObject evt) {
        super.initializeTree(evt);

        // 初始化树
        initTreeView("loadData", "alreadyjoin");
        getView().setVisible(false, "flextopinfo");
    }


    /**
     * The client sends a JSON map holding "type" (click, edit or delete) and the node "id"; a
     * payload without "type" is ignored.
     */
    @Override
    public void customEvent(CustomEventArgs evt) {
        super.customEvent(evt);

        String eventArgs = evt.getEventArgs();
        // 1、获取type、值
        Map<String, Object> argsMap = (Map<String, Object>) SerializationUtils.fromJsonString(eventArgs, Map.class);
        if (argsMap.containsKey("type")) {

            String type = (String) argsMap.get("type");
            String curNodeId = (String) argsMap.get("id");

            // A click on "root" is remapped to "alreadyjoin", because updateCustomParams returns
            // early for "root" and would leave the list without group ids.
            if (HRStringUtils.equals(type, "click")) {
                if (HRStringUtils.equals(curNodeId, "root")) {
                    curNodeId = "alreadyjoin";
                }
                selectTreeNode(curNodeId);
            }

            // 编辑事件
            if (HRStringUtils.equals(type, "edit")) {
                // 这里也需要update当前页面的custonParam
                selectTreeNode(curNodeId);
                // Works out the app id used for the data-rule check in editGroupNode: it is looked
                // up from the form's checkRightAppId number when one is set, otherwise the fixed
                // id below is used.
                FormShowParameter fsp = getView().getFormShowParameter();
                String checkRightAppId = fsp.getCheckRightAppId();
                String appId;
                if (HRStringUtils.isEmpty(checkRightAppId)) {
                    appId = "32J2T2KEXE6T";
                } else {
                    appId = BizAppServiceHelp.getAppIdByAppNumber(checkRightAppId);
                }

                // selectTreeNode runs first so "nodeId" already holds the edited group when the
                // CLOSE_GROUP_EDIT callback reads it back.
                editGroupNode(appId, curNodeId);
            }

            // 删除事件
            if (HRStringUtils.equals(type, "delete")) {
                // step1 : 删除成功后刷新树
                boolean deleteSuccess = delGroupNode(curNodeId);
                if (deleteSuccess) {
                    // step2: 重设树
                    initTreeView("update", "alreadyjoin");
                    // step3 : 选中已加入的节点并更新custonParam
                    selectTreeNode("alreadyjoin");
                }
            }

        }
    }

    /**
     * Refreshes the collaborator label, then the list query params; each step works from the node
     * id alone, so the order does not matter to either.
     */
    private void selectTreeNode(String curNodeId) {
        // 1、更新标题的协助人名称
        updateBillListTitlePanelInfo(curNodeId);
        // 2、更新查询参数groupId
        updateCustomParams(curNodeId);
    }

    /**
     * Ids that fail the numeric check ("root", "alreadyjoin", "notjoin") hide the info panel. A
     * numeric id such as "123" loads that group's collaborator names; nulls are dropped and the
     * rest are joined with commas, e.g. ["A", null, "B"] gives "A,B", and an empty result shows
     * the localized "none" text.
     */
    private void updateBillListTitlePanelInfo(String curNodeId) {
        ReviewGroupService reviewGroupService = new ReviewGroupService();
        // 根节点、已加入、未加入 没有“协助人”文本
        if (!StringUtils.isNumeric(curNodeId)) {
            getView().setVisible(false, "flextopinfo");
            return;
        }

        getView().setVisible(true, "flextopinfo");
        // 查询盘点组协作人姓名
        List<String> nameList = reviewGroupService.listReviewGroupCollaboratorName(Long.valueOf(curNodeId));
        // 去空（无论是查询协作人为null，还是查询到的协作人姓名为null需要进行去空）
        nameList.removeIf(Objects::isNull);
        String collaboratorName = ResManager.loadKDString("无", "ReviewObjectGroupTreeList_0", "tdc-oatr-formplugin");
        if (!CollectionUtils.isEmpty(nameList)) {
            collaboratorName = String.join(",", nameList);
        }

        // 设置当前协作人
        Label lblCollaborator = getView().getControl("lblcollaborator");
        lblCollaborator.setText(collaboratorName);
    }

    /**
     * Stores the group id list for the node and the node id in the form's custom params, then
     * resets filters if the node changed. It returns without changing anything for "root" or when
     * the activity id is missing or 0, so "nodeId" keeps its old value in those cases.
     */
    private void updateCustomParams(String curNodeId) {
        // 1、先判断是否为根节点：根节点则直接返回, root不设置customParams
        if (HRStringUtils.equals(curNodeId, "root")) {
            return;
        }
        FormShowParameter showParameter = getView().getFormShowParameter();
        // 1、更新查询id "groupId"

        String collaborate = (String) showParameter.getCustomParam("collaboration_flag");
        Long activityId = getActivityLongId(getView());
        if (activityId == null || activityId == 0L) {
            return;
        }
        // Read before it is overwritten below, so a change of node can be detected.
        String preNodeId = (String) showParameter.getCustomParam("nodeId");
        List<Long> groupIdList = getGroupIdList(curNodeId, activityId, collaborate);
        showParameter.setCustomParam("groupId", groupIdList);
        showParameter.setCustomParam("nodeId", curNodeId);
        // Caches the show parameter so the new "groupId" and "nodeId" stay with the view after
        // this request.
        getView().cacheFormShowParameter();
        // 2、切换了节点时，重新刷新filter container并清除查询条件
        if (HRStringUtils.isNotEmpty(preNodeId) && !HRStringUtils.equals(preNodeId, curNodeId)) {
            ListView view = (ListView) getView();

            // Listeners are registered again before the filter container is redrawn.
            IFormController srv = (IFormController) view.getService(IFormController.class);
            srv.registerListener();
            view.updateView("filtercontainerap");
            // Dropping the "fast:filter" cache entry clears the previous quick-filter input, so it
            // is not applied to the new group.
            view.getPageCache().remove("fast:filter");
            view.cacheFormShowParameter();

            BillList billList = getControl("billlistap");
            // An empty filter list clears any query conditions the user set for the previous node.
            billList.setQueryFilterParameter(new FilterParameter(Collections.emptyList(), null));

            // The client filter then limits the list to the four review statuses named here.
            QFilter reviewStatusFilter = new QFilter("reviewstatus", "in", Lists.newArrayList(ObjectStatusEnum.WAIT_START.getCode(),
                    ObjectStatusEnum.GOING_UNCHECK.getCode(), ObjectStatusEnum.GOING_CHECK.getCode(), ObjectStatusEnum.END.getCode()));
            billList.setClientQueryFilterParameter(new FilterParameter(reviewStatusFilter, null));
            view.clearSelection();

            // The bill list is redrawn last, once the group ids, filters and selection have all
            // been reset.
            view.updateView("billlistap");
        }

    }

    /**
     * Rebuilds the tree after a "refresh" operation or any operation that reports success ids. It
     * stays on the current node if that node is one of the two fixed nodes or a group that still
     * exists; otherwise it falls back to "alreadyjoin", e.g. when group "123" was deleted
     * elsewhere.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        ReviewGroupService reviewGroupService = new ReviewGroupService();
        OperationResult operationResult = args.getOperationResult();
        // A null result counts as no success ids, so only the "refresh" key can then trigger a
        // rebuild.
        List<Object> successPkIds = operationResult == null ? Lists.newArrayListWithCapacity(0) : operationResult.getSuccessPkIds();

        // 更新树
        if (HRStringUtils.equals(args.getOperateKey(), "refresh") || !CollectionUtils.isEmpty(successPkIds)) {
            // 获取当前的节点
            String currentNode = getCurrentNode();
            if (HRStringUtils.equals(currentNode, "alreadyjoin")
                    || HRStringUtils.equals(currentNode, "notjoin")
                    || reviewGroupService.isExists(currentNode)) {
                initTreeView("update", currentNode);
                return;
            }
            initTreeView("update", "alreadyjoin");
        }

    }


    /**
     * Every listened button first checks that the activity still exists; isActivityDelete also
     * returns true when there is no activity id, so both buttons are blocked in that case.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control)evt.getSource();
        String key = source.getKey();

        // 已经被删掉
        if(isActivityDelete()){
            String errorTips = ResManager.loadKDString("数据已不存在，无法继续操作，请关闭页面。", "ReviewObjectGroupTreeList_2", "tdc-oatr-formplugin");
            getView().showErrorNotification(errorTips);

            return;
        }
        if (HRStringUtils.equals(key, "btnnewgroup")) {
            addGroupNode();
        }
        // 查看更多
        if (HRStringUtils.equals(key, "btnmore")) {
            viewReviewGroupDetail();
        }
    }

    /**
     * After an edit, the tree is rebuilt around the stored "nodeId". After an add, the return data
     * is the new group id, which becomes the active node; empty data or 0L leaves the tree
     * untouched.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equals(CLOSE_GROUP_EDIT, actionId)) {
            FormShowParameter showParameter = getView().getFormShowParameter();
            String curNodeId = (String) showParameter.getCustomParam("nodeId");
            initTreeView("update", curNodeId);
            selectTreeNode(curNodeId);
        }
        if (HRStringUtils.equals(CLOSE_GROUP_ADD, actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (!HRObjectUtils.isEmpty(returnData) && !HRObjectUtils.equals(returnData, 0L)) {
                // 重设树
                String curNodeId = returnData.toString();
                // 新建后更新树
                initTreeView("update", curNodeId);
                // 选中树
                selectTreeNode(curNodeId);
            }
        }

    }

    /**
     * Does not call super. Empty text clears the remembered search and returns the tree to
     * "alreadyjoin", unless that node is already current.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        // 当查询内容为空时，清除上次搜索记录，树重置为已加入
        if (HRStringUtils.isEmpty(searchText)) {
            getPageCache().remove("preSearchText");
            String nodeId = (String) getView().getFormShowParameter().getCustomParam("nodeId");
            if (!HRStringUtils.equals(nodeId, "alreadyjoin")) {
                // 搜索完毕,跳回默认的已加入列表
                initTreeView("update", "alreadyjoin");
            }
            return;
        }

        // 找树模型的所有节点，模糊匹配 存在满足条件，就定位到这一项；没有，就回到已加入节点
        String curNodeId = "alreadyjoin";
        // The flat two-level node list written by cacheTreeData; matching uses String.contains,
        // which is case-sensitive.
        String treeViewData = getPageCache().get("treeViewData");

        List<Map<String, String>> cacheTreeData = (List<Map<String, String>>)SerializationUtils.fromJsonString(treeViewData, List.class);

        // 上一次搜索记录，格式为 节点id#搜索内容；同一搜索内容再次搜索时，定位到下一个匹配节点
        String preSearchText = getPageCache().get("preSearchText");

        // A do/while(false) block, so break can leave the search early; when nothing matches,
        // curNodeId stays "alreadyjoin".
        do {
            // 1、若没有上一次搜索，则直接定位第一个包含的字符元素
            if (HRStringUtils.isEmpty(preSearchText)) {

                for (Map<String, String> treeDatum : cacheTreeData) {
                    String text = treeDatum.get("text");
                    if (text.contains(searchText)) {
                        curNodeId = treeDatum.get("id");
                        break;
                    }
                }
                break;
            }

            // preSearchText always has the form written at the end of this method, nodeId#text.
            int splitIndex = preSearchText.indexOf("#");
            // 上一次节点
            String preNodeId = preSearchText.substring(0, splitIndex);
            // 上一次的搜索内容
            String preText = preSearchText.substring(splitIndex+1);
            boolean isSameSearch = HRStringUtils.equals(searchText, preText);

            // 同一个搜索内容：找到上一个节点后，选择下一个满足条件的即可
            boolean isNeedFindNext = false;
            boolean isFirstMatch = false;
            for (Map<String, String> treeDatum : cacheTreeData) {

                String text = treeDatum.get("text");
                if (text.contains(searchText)) {
                    String nodeId = treeDatum.get("id");
                    if (!isFirstMatch) {
                        curNodeId = nodeId;
                        isFirstMatch = true;
                    }
                    // 不同的搜索内容，定位第一个匹配节点
                    if (!isSameSearch) {
                        break;
                    }
                    // 命中上一次的节点，继续查找下一个
                    if (HRStringUtils.equals(nodeId, preNodeId)) {
                        isNeedFindNext = true;
                        continue;
                    }
                    // 上一个节点的下一个节点
                    if (isNeedFindNext) {
                        curNodeId = nodeId;
                        break;
                    }
                }

            }
        } while (false);
        // Saved even when nothing matched, e.g. "alreadyjoin#abc", so the next identical search
        // starts again from the first match.
        getPageCache().put("preSearchText", curNodeId+ "#"+searchText);
        initTreeView("update", curNodeId);
    }


    /**
     * Opens the group list modally with the same activityId and collaboration_flag; no close
     * callback is set, so the tree is not rebuilt when it closes.
     */
    private void viewReviewGroupDetail() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("oatr_collaborationandtool");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String caption = ResManager.loadKDString("盘点组清单", "ReviewObjectGroupTreeList_1", "tdc-oatr-formplugin");
        showParameter.setCaption(caption);
        showParameter.setCustomParam("activityId", formShowParameter.getCustomParam("activityId"));
        showParameter.setCustomParam("collaboration_flag", formShowParameter.getCustomParam("collaboration_flag"));
        getView().showForm(showParameter);
    }


    /**
     * 初始化树
     *
     * @param eventName  事件的名字
     * @param curNodeId 当前激活的节点
     */
    private void initTreeView(String eventName, String curNodeId) {

        // getTreeData runs before the payload is sent, and it also updates the list params for
        // curNodeId. The cache is therefore always refreshed along with what the client receives.
        CustomControl customControl = getView().getControl("customcontrolap");
        // 获取自定义参数
        Map<String, Object> mapData = getCustomEventParams(eventName, "init");
        // 数据通过setData设置
        List<Map<String, Object>> data = getTreeData(curNodeId);
        // 缓存树数据
        cacheTreeData(data);

        mapData.put("data", data);
        mapData.put("activeKey", curNodeId);

        // "activeKey" tells the client which node to highlight; "times" from getCustomEventParams
        // changes on every call.
        customControl.setData(mapData);
    }

    /**
     * Flattens only the top level and its direct children into id/text string pairs, e.g. a root
     * with children "alreadyjoin" and "notjoin" gives three entries. Nodes deeper than that cannot
     * be found by search.
     */
    private void cacheTreeData(List<Map<String, Object>> data) {
        // 仅缓存一个两级别的树
        List<Map<String, String>> cacheTreeData = new ArrayList<>(10);
        for (Map<String, Object> dataItem : data) {
            Map<String, String> treeDataMap = new HashMap<>(16);
            treeDataMap.put("id", dataItem.get("id").toString());
            treeDataMap.put("text", dataItem.get("text").toString());
            cacheTreeData.add(treeDataMap);
            // 获取子节点数据
            List<Map<String, Object>> childrenNodeList = (List<Map<String, Object>>)dataItem.get("children");
            if (childrenNodeList != null) {
                for (Map<String, Object> childNode : childrenNodeList) {
                    treeDataMap = new HashMap<>(16);
                    treeDataMap.put("id", childNode.get("id").toString());
                    treeDataMap.put("text", childNode.get("text").toString());
                    cacheTreeData.add(treeDataMap);
                }
            }

        }
        getPageCache().put("treeViewData", SerializationUtils.toJsonString(cacheTreeData));
    }

    /**
     * @param curNodeId 当前的节点name as id
     * @return treedata
     */

    private List<Map<String, Object>> getTreeData(String curNodeId) {
        // The tree is built from the activity id and the collaboration flag. The custom params are
        // updated here for curNodeId, so every tree rebuild also moves the list to that node.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String openKey = (String) formShowParameter.getCustomParam("openKey");
        String collaboration = (String) formShowParameter.getCustomParam("collaboration_flag");
        Long activityId = getActivityLongId(getView());
        List<Map<String, Object>> treeData = ReviewActivityTreeUtil.buildReviewObjectTree(activityId, collaboration);
        updateCustomParams(curNodeId);
        // 盘点对象页面打开时只保留第一个节点
        if (HRStringUtils.equals(openKey, "oatr_reviewobject") && treeData.size() == 2) {
            treeData.remove(1);
        }

        return treeData;
    }


    /**
     * 获取自定义参数
     *
     * @param eventName   事件名称
     * @param eventStatus 事件状态
     * @return 自定义参数
     */
    private Map<String, Object> getCustomEventParams(String eventName, String eventStatus) {
        // Common envelope for the control payload; eventStatus is always "init" in this class, and
        // initTreeView adds "data" and "activeKey" to it.
        Map<String, Object> mapData = Maps.newHashMapWithExpectedSize(10);
        mapData.put("code", 200);
        mapData.put("success", true);
        mapData.put("eventName", eventName);
        mapData.put("eventStatus", eventStatus);
        mapData.put("times", System.currentTimeMillis());
        return mapData;
    }


    /**
     * 新增加树定点事件
     */
    private void addGroupNode() {
        // 校验权限
        if (!reviewObjListOpCheckCollaboratorPerm(getView(), BTN_NEW)) {
            return;
        }
        // 校验盘点活动是否允许新增盘点组
        if (checkActivity(getView())) {
            String opName = ResManager.loadKDString("新增", "ReviewObjectGroupTreeList_3", "tdc-oatr-formplugin");
            getView().showErrorNotification(ResManager.loadKDString("盘点活动状态为“进行中、待启动”，才能{0}盘点组。", "ReviewObjectGroupTreeList_4", "tdc-oatr-formplugin", opName));
            return;
        }

        BaseShowParameter showParameter = new BaseShowParameter();

        // 找到参数中的collaboration区分开来
        String formId = "oatr_reviewgroup";
        String collaborationFlag = (String) getView().getFormShowParameter().getCustomParam("collaboration_flag");
        // Only a flag of exactly "1" switches to the collaboration group form; null or any other
        // value uses the standard one.
        if (HRStringUtils.equals(collaborationFlag, "1")) {
            formId = "oatr_colreviewgroup";
        }

        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("盘点组及协作人员", "ReviewObjectGroupTreeList_5", "tdc-oatr-formplugin"));

        // 设置后台页面传递给单据页面的参数
        showParameter.setStatus(OperationStatus.ADDNEW);
        // The new group is tied to the current activity, and the add form's return value is read
        // in closedCallBack under CLOSE_GROUP_ADD.
        showParameter.setCustomParam("activityId", getActivityId(getView()));
        showParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_GROUP_ADD));
        getView().showForm(showParameter);

    }


    /**
     * 修改树节点事件
     *
     * @param appId         校验权限的应用id
     * @param currentNodeId 当前节点id
     */
    private void editGroupNode(String appId, String currentNodeId) {
        ReviewGroupService reviewGroupService = new ReviewGroupService();

        // 根节点、已加入、未加入节点，不进行编辑
        if (HRStringUtils.equals(getTreeModel().getRoot().getId(), currentNodeId) || HRStringUtils.equals("notjoin", currentNodeId) || HRStringUtils.equals("alreadyjoin", currentNodeId)) {
            return;
        }
        // 盘点组已被删除，提示
        if (!reviewGroupService.isExists(currentNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("盘点组已不存在，可能被其他人删除了，请刷新页面。", "ReviewObjectGroupTreeList_6", "tdc-oatr-formplugin"));
            return;
        }
        String formId = "oatr_reviewgroup";

        String collaborationFlag = (String) getView().getFormShowParameter().getCustomParam("collaboration_flag");
        if (HRStringUtils.equals(collaborationFlag, "1")) {
            formId = "oatr_colreviewgroup";
        }
        // 检查是否有查询权限
        ReviewPermUtils permUtils = ReviewPermUtils.getInstance();
        boolean hasQueryPerm = permUtils.hasPerm(formId);
        if (!hasQueryPerm) {
            // 没有查询权限，不允许打开
            String noPermTip = permUtils.getNoPermTip(ResManager.loadKDString("盘点组", "ReviewObjectGroupTreeList_7", "tdc-oatr-formplugin"),
                    PermItemName.QUERY.getName());
            getView().showErrorNotification(noPermTip);
            return;
        }
        // 检查是否有修改的数据权限
        QFilter dataRuleFilter = PermissionServiceHelper.getDataRule(RequestContext.get().getCurrUserId(), appId, formId, "4715a0df000000ac");
        QFilter idFilter = new QFilter("id", "=", Long.valueOf(currentNodeId));
        if (!reviewGroupService.isExists(new QFilter[]{idFilter, dataRuleFilter})) {
            // 没有修改的数据规则权限，提示
            String notDataRuleTip = ResManager.loadKDString("您没有“盘点组及协作人员”的“修改”数据规则权限，请联系管理员。", "ReviewObjectGroupTreeList_8", "tdc-oatr-formplugin");
            getView().showErrorNotification(notDataRuleTip);
            return;
        }

        BaseShowParameter showParameter = new BaseShowParameter();

        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setPkId(currentNodeId);
        showParameter.setBillStatus(BillOperationStatus.EDIT);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_GROUP_EDIT));
        showParameter.setCaption(ResManager.loadKDString("盘点组及协作人员", "ReviewObjectGroupTreeList_5", "tdc-oatr-formplugin"));
        // 检查是否有修改权限
        boolean hasModifyPerm = permUtils.hasPerm(formId, "4715a0df000000ac");
        if (!hasModifyPerm) {
            showParameter.setStatus(OperationStatus.VIEW);
            getView().showTipNotification(permUtils.getNoPermTip(ResManager.loadKDString("盘点组", "ReviewObjectGroupTreeList_7", "tdc-oatr-formplugin"),
                    PermItemName.MODIFY.getName()));
        }
        getView().showForm(showParameter);
    }

    /**
     * Returns true only when the delete operation succeeds. Cheaper checks run first: fixed nodes,
     * collaborator permission, existence, no review objects in the group, activity state, at least
     * two groups, then the mutex check.
     */
    private boolean delGroupNode(String currentNodeId) {
        ReviewGroupService reviewGroupService = new ReviewGroupService();
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        String formId = "oatr_reviewgroup";

        String collaborationFlag = (String) getView().getFormShowParameter().getCustomParam("collaboration_flag");
        if (HRStringUtils.equals(collaborationFlag, "1")) {
            formId = "oatr_colreviewgroup";
        }

        // 根节点、未加入、已加入节点不允许删除
        if (HRStringUtils.equals(getTreeModel().getRoot().getId(), currentNodeId) || HRStringUtils.equals("notjoin", currentNodeId) || HRStringUtils.equals("alreadyjoin", currentNodeId)) {
            return false;
        }

        if (!reviewObjListOpCheckCollaboratorPerm(getView(), BTN_DEL)) {
            return false;
        }
        // 盘点组已被删除，提示
        if (!reviewGroupService.isExists(currentNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("盘点组已不存在，可能被其他人删除了，请刷新页面。", "ReviewObjectGroupTreeList_6", "tdc-oatr-formplugin"));
            return false;
        }
        // 盘点组下存在盘点对象时不允许删除
        if (reviewObjectService.isExists(new QFilter("reviewgroup", "=", Long.valueOf(currentNodeId)).toArray())) {
            getView().showErrorNotification(ResManager.loadKDString("无法删除，盘点组中已有盘点对象。", "ReviewObjectGroupTreeList_9", "tdc-oatr-formplugin"));
            return false;
        }

        // 校验盘点活动是否允许删除盘点组
        if (checkActivity(getView())) {
            String opName = ResManager.loadKDString("删除", "ReviewObjectGroupTreeList_10", "tdc-oatr-formplugin");
            getView().showErrorNotification(ResManager.loadKDString("盘点活动状态为“进行中、待启动”，才能{0}盘点组。", "ReviewObjectGroupTreeList_4", "tdc-oatr-formplugin", opName));
            return false;
        }
        // 最后一个组不允许删除，至少要有一个盘点组
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activityId");
        if (activityId != null && activityId != 0L) {
            int groupCount = reviewGroupService.count(new QFilter("reviewactivity", "=", activityId).toArray());
            if (groupCount <= 1) {
                getView().showErrorNotification(ResManager.loadKDString("无法删除，盘点活动下至少有一个盘点组。", "ReviewObjectGroupTreeList_11", "tdc-oatr-formplugin"));
                return false;
            }
        }


        // 是否被互斥操作
        Pair<Boolean, String> pair = haveModifyMutex(currentNodeId);
        if (pair.getLeft()) {
            getView().showTipNotification(pair.getRight());
            return false;
        }

        // Deletes the single group through the operation service on the form chosen by the
        // collaboration flag; failures are shown with the operation's own result messages.
        OperationResult operationResult = OperationServiceHelper.executeOperate("delete",
                formId, new Object[]{currentNodeId}, OperateOption.create());
        if (operationResult.isSuccess()) {
            getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ReviewObjectGroupTreeList_12", "tdc-oatr-formplugin"));
        } else {
            getView().showOperationResult(operationResult, ResManager.loadKDString("删除失败。", "ReviewObjectGroupTreeList_13", "tdc-oatr-formplugin"));
        }

        return operationResult.isSuccess();

    }

    /**
     * Falls back to "alreadyjoin" when no node has been stored yet.
     */
    private String getCurrentNode() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String nodeId = (String) showParameter.getCustomParam("nodeId");
        if (HRStringUtils.isEmpty(nodeId)) {
            nodeId = "alreadyjoin";
        }
        return nodeId;

    }

    /**
     * Treats a missing activity id, or a lookup that returns nothing, as a deleted activity.
     */
    private boolean isActivityDelete(){
        ReviewActivityQueryService activityQueryService = new ReviewActivityQueryService();
        Object activityIdObj = getActivityId(this.getView());
        if (activityIdObj != null) {
            Long activityId = Long.valueOf(activityIdObj.toString());
            DynamicObject reviewActivity = activityQueryService.getReviewActivity(activityId);
            return HRObjectUtils.isEmpty(reviewActivity);
        }
        return true;
    }
}
