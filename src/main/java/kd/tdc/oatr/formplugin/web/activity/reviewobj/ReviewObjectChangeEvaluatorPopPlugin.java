/*
 * Runs the modal where the user picks a new evaluator for each review object. beforeBindData fills
 * one entry row per selected object id, dropping ids that the service reports as deleted or
 * missing. The evaluator picker excludes each object's current evaluator, and the change operation
 * column is locked in every row. On the donothing_changeeval operation, rows with a chosen
 * evaluator are gathered into a map from review object id to evaluator id. The map is returned to
 * the opening list as a JSON string and the modal closes, and the list then resubmits its own
 * operation with that string.
 */
package kd.tdc.oatr.formplugin.web.activity.reviewobj;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.tdc.oatr.bussiness.domain.activity.service.ReviewObjectService;
import kd.tdc.oatr.common.utils.JsonUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 修改评估人弹出界面
 */
public final class ReviewObjectChangeEvaluatorPopPlugin extends HRDynamicFormBasePlugin implements BeforeF7SelectListener {

    public static final String REVIEWOBJECT = "reviewobject";
    public static final String NEWSUPERIOR = "superevalemp";
    public static final String DONOTHING_CHANGEEVAL = "donothing_changeeval";
    public static final String CHAGNEOP = "chagneop";

    @Override
    public void initialize() {
        EntryGrid eg = this.getControl("entryentity");

        // Each time the grid packages the chagneop operation column, every item in it is locked,
        // so the column's actions cannot be used in any row.
        eg.addPackageDataListener(pkEvent -> {
            if (pkEvent.getSource() instanceof OperationColumn) {
                if (CHAGNEOP.equalsIgnoreCase(((OperationColumn)pkEvent.getSource()).getKey())) {
                    List<OperationColItem> operationColItems =
                        (List)pkEvent.getFormatValue();
                    for (OperationColItem operationColItem : operationColItems) {
                        operationColItem.setLocked(true);
                    }
                }
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the before-F7 listener for the evaluator field; without it
        // beforeF7Select is never called.
        BasedataEdit superiorF7Edit = this.getControl(NEWSUPERIOR);
        superiorF7Edit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (!NEWSUPERIOR.equals(evt.getProperty().getName())) {
            return;
        }
        // 取当前行
        int curRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject curRowData = this.getModel().getDataEntity(true);
        DynamicObjectCollection dyc = curRowData.getDynamicObjectCollection("entryentity");
        DynamicObject currEntryRow = dyc.get(curRowIndex);

        // 从当前行获取盘点体数据
        DynamicObject reviewObject = currEntryRow.getDynamicObject(REVIEWOBJECT);
        // A row with no review object adds no filter, so every evaluator is offered.
        if (reviewObject == null) {
            return;
        }
        // 从盘点体获取当前评估人
        DynamicObject oldEvaluator = reviewObject.getDynamicObject(NEWSUPERIOR);
        if (oldEvaluator != null) {
            long oldEvalId = oldEvaluator.getLong("id");
            if (oldEvalId != 0L) {
                // Excludes the current evaluator so the same person cannot be picked again; an id
                // of 0 is treated as no evaluator.
                evt.getCustomQFilters().add(new QFilter("id", QCP.not_equals, oldEvalId));
            }
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        ReviewObjectService reviewObjectService = new ReviewObjectService();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The ids come from the custom parameter the opening list sets before showing this form.
        List<Long> reviewObjIds = (List<Long>)formShowParameter.getCustomParam("list_select_review_objs");

        //剔除掉不可用的数据
        Map<Long,Boolean> reviewObjExistMap = reviewObjectService.listReviewObjectIsDelete(reviewObjIds);
        // Keeps an id only when the map holds it with value false; for example, with map {1:false,
        // 2:true} and ids [1,2,3], only 1 stays.
        reviewObjIds.removeIf(item -> !reviewObjExistMap.containsKey(item) || reviewObjExistMap.get(item));


        int num = reviewObjIds.size();
        if (num > 0) {
            // Rows are created first so setValue by index finds a row at every position from 0 to
            // num - 1.
            this.getModel().batchCreateNewEntryRow("entryentity", num);
            this.getModel().beginInit();
            for (int i = 0; i < num; i++) {
                this.getModel().setValue(REVIEWOBJECT, reviewObjIds.get(i), i);
            }
            this.getModel().endInit();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 校验操作前是否数据权已经变更了
        boolean cancelDataRight = this.getView().getParentView().getFormShowParameter().isCancelDataRight();
        // Checked for every operation on this form, not only the change one; when set, a confirm
        // message is shown and the operation is cancelled.
        if (cancelDataRight) {
            this.getView().showConfirm(ResManager.loadKDString("你的数据权限已发生变更，无法继续操作，请刷新或重新打开页面。",
                    "ReviewObjectChangeEvaluatorPopPlugin_1", "tdc-oatr-formplugin"), MessageBoxOptions.None);
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (DONOTHING_CHANGEEVAL.equals(operateKey)) {
            DynamicObject curRowData = this.getModel().getDataEntity(true);
            DynamicObjectCollection dyc = curRowData.getDynamicObjectCollection("entryentity");
            Map<Long, Long> reviewObjevAll = Maps.newHashMapWithExpectedSize(dyc.size());
            for (DynamicObject obj : dyc) {
                DynamicObject evObj = obj.getDynamicObject(NEWSUPERIOR);
                if (evObj != null) {
                    long evId = evObj.getLong("id");
                    // Rows without an evaluator, or with evaluator id 0, are left out; for
                    // example, rows (101, evaluator 7) and (102, none) give {101=7}.
                    if (evId != 0L) {
                        reviewObjevAll.put(obj.getLong(REVIEWOBJECT + ".id"), evId);
                    }
                }
            }
            // When no row has an evaluator, a tip is shown and the form stays open with nothing
            // returned.
            if (MapUtils.isEmpty(reviewObjevAll)) {
                this.getView().showTipNotification(ResManager.loadKDString("请至少选择一个评估人。",
                        "ReviewObjectChangeEvaluatorPopPlugin_0", "tdc-oatr-formplugin"));
                return;
            }

            String newEvaluatorMap = JsonUtils.toString(reviewObjevAll);
            this.getView().returnDataToParent(newEvaluatorMap);
            this.getView().close();
        }
    }

}
