/*
 * Popup that hands a set of review objects to a new evaluator. When the form opens,
 * afterCreateNewData fills the multi-select review object field with the ids the caller passed.
 * When the evaluator picker opens, beforeF7Select hides employees who already evaluate any of
 * those objects. On the confirm operation, afterDoOperation reloads the objects and rejects the
 * whole batch if any is evaluated or terminated. Otherwise it writes the chosen evaluator onto
 * each object, saves them, sends transfer messages, returns true to the parent and closes.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.hr.metadata.edit.EmployeeEdit;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.bussiness.application.service.ReviewObjectStartSuperEvalMsgService;
import kd.tdc.oatr.common.constants.enums.SuperEvalStatusEnum;

/**
 * 盘点对象转交插件
 *
 */
public final class ReviewObjectTransferPopPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {
    
    // 盘点对象字段
    private static final String REVIEW_OBJECT = "reviewobject";
    // 评价人字段
    private static final String SUPER_EVAL_EMP = "superevalemp";

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Registering here routes the evaluator field's F7 open to beforeF7Select; without it the
        // exclusion filter is never applied.
        EmployeeEdit eval = this.getControl(SUPER_EVAL_EMP);
        eval.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the evaluator picker is filtered; F7 opens of other fields pass through untouched.
        if (SUPER_EVAL_EMP.equals(evt.getProperty().getName())) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection reviewObjCol = dataEntity.getDynamicObjectCollection(REVIEW_OBJECT);
            if (reviewObjCol == null || reviewObjCol.isEmpty()) {
                return;
            }
            // Each row of the multi-select field holds the referenced id in fbasedataid_id; unset
            // rows (0) are dropped and duplicates removed, so rows [5, 5, 0, 7] give [5, 7].
            List<Long> reviewObjIds = reviewObjCol.stream().map(obj -> obj.getLong("fbasedataid_id"))
                    .filter(id -> id != 0L).distinct().collect(Collectors.toList());
            if (reviewObjIds.isEmpty()) {
                return;
            }
            // Only the evaluator column is queried, because these objects are only read here,
            // never saved.
            DynamicObject[] reviewObjects = new HRBaseServiceHelper("oatr_reviewobject").query(SUPER_EVAL_EMP,
                    new QFilter[] {new QFilter("id", "in", reviewObjIds)});
            // 盘点对象已有的评价人，需要剔除
            List<Long> existingEvalIds = new ArrayList<>();
            for (DynamicObject reviewObj : reviewObjects) {
                DynamicObject evalEmp = reviewObj.getDynamicObject(SUPER_EVAL_EMP);
                if (evalEmp != null) {
                    long evalId = evalEmp.getLong("id");
                    if (evalId != 0L) {
                        existingEvalIds.add(evalId);
                    }
                }
            }
            // With no existing evaluators no filter is added and every employee stays selectable;
            // evaluators 11 and 11 give "id not in [11, 11]", where the duplicate is harmless.
            if (!existingEvalIds.isEmpty()) {
                evt.getCustomQFilters().add(new QFilter("id", "not in", existingEvalIds));
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The caller supplies the selected ids under list_select_review_objs; a null or empty list
        // leaves the field blank.
        List<Long> reviewObjIds = (List<Long>) formShowParameter.getCustomParam("list_select_review_objs");
        if (reviewObjIds != null && !reviewObjIds.isEmpty()) {
            this.getModel().setValue(REVIEW_OBJECT, reviewObjIds.toArray());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("confirm".equals(operateKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObject superEvalEmp = dataEntity.getDynamicObject(SUPER_EVAL_EMP);
            // Relies on an evaluator having been chosen before confirm; superEvalEmp is read
            // without a null check.
            long evaluatorEmpId = superEvalEmp.getLong("id");
            DynamicObjectCollection reviewObjCol = dataEntity.getDynamicObjectCollection(REVIEW_OBJECT);
            List<Long> reviewObjIds = reviewObjCol.stream().map(obj -> obj.getLong("fbasedataid_id"))
                    .filter(id -> id != 0L).distinct().collect(Collectors.toList());
            HRBaseServiceHelper reviewObjHelper =
                    new HRBaseServiceHelper("oatr_reviewobject");
            // These objects are changed and passed to save below, so only the two columns touched
            // here are fetched.
            DynamicObject[] reviewObjects = reviewObjHelper.load("superevalemp,superevalstatus",
                    new QFilter[] {new QFilter("id", "in", reviewObjIds)});
            // 校验评价状态
            for (DynamicObject reviewObj : reviewObjects) {
                // All objects are checked before any is changed. A single evaluated or terminated
                // object aborts the entire transfer: nothing is saved, and the popup stays open
                // with the error shown.
                String superEvalStatus = reviewObj.getString("superevalstatus");
                if (SuperEvalStatusEnum.EVALUATED.getCode().equals(superEvalStatus)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("已评估的盘点对象不允许转交。",
                            "ReviewObjectTransferPopPlugin_3", "tdc-oatr-formplugin"));
                    return;
                }
                if (SuperEvalStatusEnum.TERMINATED.getCode().equals(superEvalStatus)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("已终止的盘点对象不允许转交。",
                            "ReviewObjectTransferPopPlugin_4", "tdc-oatr-formplugin"));
                    return;
                }
            }
            List<DynamicObject> evaluatingObjs = Lists.newArrayListWithCapacity(reviewObjects.length);
            for (DynamicObject reviewObj : reviewObjects) {
                // Every loaded object is reassigned, so evaluatingObjs mirrors reviewObjects and
                // is empty only when no object matched the ids.
                reviewObj.set(SUPER_EVAL_EMP, evaluatorEmpId);
                evaluatingObjs.add(reviewObj);
            }
            // 保存盘点对象
            reviewObjHelper.save(reviewObjects);
            // 发送转交消息
            if (!evaluatingObjs.isEmpty()) {
                // After saving, a fresh query fetches the employee, activity and status fields
                // handed to sendTransferMsg. The earlier load fetched only two columns, so it
                // cannot supply them.
                DynamicObject[] fullDataEntities = reviewObjHelper.query(
                        "employee,reviewactivity.name,reviewactivity.id,superevalemp,superevalstatus",
                        new QFilter[] {new QFilter("id", "in", reviewObjIds)});
                if (fullDataEntities != null && fullDataEntities.length > 0) {
                    new ReviewObjectStartSuperEvalMsgService().sendTransferMsg(fullDataEntities);
                }
            }
            // Boolean.TRUE tells the parent the transfer finished; the error paths above return
            // before this line, so the parent receives nothing when the transfer is rejected.
            this.getView().returnDataToParent(Boolean.TRUE);
            this.getView().close();
        }
    }

}
