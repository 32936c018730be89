/*
 * Fills the collaborator popup's entry grid, just before data binding, for the review activity
 * given in the reviewactivity custom parameter. It loads the activity's joined review objects and
 * review groups, and counts review objects per collaborator. Only collaborators whose group entry
 * has colstatus "1" are kept. One entry row per kept collaborator is created in a single batch.
 * Then each row's reviewgroup column is set to every group id that collaborator belongs to.
 */
package kd.tdc.oatr.formplugin.web.activity;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.bussiness.application.service.ReviewActivityApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewGroupService;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectService;
import kd.tdc.oatr.common.bo.CollaboratorObject;

/**
 * 查看协作人的插件
 */
public final class CollaboratorPopupPlugin extends HRDynamicFormBasePlugin {


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //根据参数重新加载entryentity第分录信息
        setEntryValue();
    }

    private void setEntryValue() {
        ReviewGroupService reviewGroupService = new ReviewGroupService();
        ReviewActivityApplicationService reviewApplicationService = new ReviewActivityApplicationService();
        ReviewObjectService reviewObjectService = new ReviewObjectService();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The parameter must be present as a Long, which is how CollaboratorsPopup sets it.
        long activityId = (Long) formShowParameter.getCustomParam("reviewactivity");
        //获取所有评估对象
        DynamicObject[] reviewObjs = reviewObjectService.listJoinedReviewObjects(activityId);
        //获取所有分组信息
        DynamicObject[] reviewGroups = reviewGroupService.listReviewGroupByActivity(activityId);
        //相同协作人对应的所有分组
        Map<Long, List<Long>> collaboratorGroupListMap = Arrays.stream(reviewGroups)
                .collect(Collectors.groupingBy(obj -> obj.getLong("entryentity.collaborator"),
                        Collectors.mapping(obj -> obj.getLong("id"), Collectors.toList())));

        List<CollaboratorObject> collaboratorObjects = reviewApplicationService.getCollaboratorObjects(reviewObjs, reviewGroups);
        //相同协作人对应的评估对象数量
        Map<Long, Long> collObjNum = collaboratorObjects.stream().collect(Collectors.groupingBy(CollaboratorObject::getCollId, Collectors.counting()));

        //协作人加入分组就生效
        DynamicObject[] groupObjs = reviewGroupService.listReviewGroupByCollId(activityId);
        //已经加入分组的协作人id和对象
        Map<Long, DynamicObject> collObjMap = Arrays.stream(groupObjs).filter(obj -> obj.getLong("entryentity.collaborator") != 0
                        && obj.get("entryentity.colstatus").equals("1"))
                .collect(Collectors.toMap(obj -> obj.getLong("entryentity.collaborator"), Function.identity(), (k1, k2) -> k1));

        // Each pass of the loop adds one value to every field, and together these form one entry
        // row for the batch create below.
        TableValueSetter tableValueSetter = new TableValueSetter();
        collObjMap.forEach((colId, collObj) -> {
            Object colstatus = collObj.get("entryentity.colstatus");
            tableValueSetter.addField("user", colId);
            Long objNum = collObjNum.getOrDefault(colId, 0L);
            tableValueSetter.addField("reviewobjnum", objNum);
            Object adminorg = collObj.get("entryentity.adminorg");
            Object position = collObj.get("entryentity.position");
            Object job = collObj.get("entryentity.job");
            tableValueSetter.addField("status", colstatus);
            tableValueSetter.addField("adminorg", adminorg);
            tableValueSetter.addField("position", position);
            tableValueSetter.addField("job", job);
        });
        FormDataModel model = (FormDataModel) getModel();
        model.batchCreateNewEntryRow("entryentity", tableValueSetter);
        //处理分组这一列的值
        int i = 0;
        for (Long userId : collObjMap.keySet()) {
            List<Long> groupIds = collaboratorGroupListMap.get(userId);
            // The group ids go in as an array, so one row can show several groups.
            model.setValue("reviewgroup", groupIds.toArray(), i);
            i++;
        }
    }
}
