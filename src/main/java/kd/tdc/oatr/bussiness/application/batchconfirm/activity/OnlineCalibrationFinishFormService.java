/*
 * Finishing a calibration session from its detail list (operation actualfinishcalibrate). The
 * first press checks the session is going and opens the confirm dialog (oatr_finishcalconfirm)
 * with the session's counts; a confirmed dialog runs the operation again, which writes each
 * person's final position to the review object's map entry (entryentity_map), marks the objects
 * calibrated, copies each person's pool and echelon recommendations into the calibration record
 * (topool_entry, toechelon_entry, where an ended session reads them) and ends the session.
 */
package kd.tdc.oatr.bussiness.application.batchconfirm.activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.oatr.bussiness.application.batchconfirm.AbstractBatchConfirmFormService;
import kd.tdc.oatr.bussiness.application.service.CalibrateSessionApplicationService;
import kd.tdc.oatr.bussiness.domain.activity.service.OnlineCalibrationQueryService;
import kd.tdc.oatr.bussiness.domain.activity.service.RecommendToPoolService;
import kd.tdc.oatr.bussiness.domain.activity.service.ToEchelonQueryService;
import kd.tdc.oatr.bussiness.domain.common.DomainDataHelper;
import kd.tdc.oatr.bussiness.application.service.OnlineCalibrationApplicationService;
import kd.tdc.oatr.bussiness.application.service.ReviewActivityApplicationService;
import kd.tdc.oatr.common.constants.enums.CalibrateSessionStatusEnum;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

/**
 * The record processed is a calibration session, not a list selection: getSelectedIds yields the
 * page's one session, so the inherited check, cache and second pass work on a detail page.
 */
public class OnlineCalibrationFinishFormService extends AbstractBatchConfirmFormService {

    /** The confirm dialog of finishing (FinishCalibrateConfirmPlugin); returns {"iscofirm": true}. */
    public static final String FORM_FINISH_CONFIRM = "oatr_finishcalconfirm";
    /**
     * The operation key the detail list passes to the inherited methods and that
     * callOperateCloseCallback matches.
     */
    public static final String OP_ACTUAL_FINISH = "actualfinishcalibrate";

    @Override
    protected String getEntity() {
        return CalibrateSessionApplicationService.ENTITY_SESSION;
    }

    @Override
    protected String getDefaultOpName() {
        return ResManager.loadKDString("完成校准", "OnlineCalibrationFinishFormService_0", "tdc-oatr-business");
    }

    @Override
    protected String validate(DynamicObject session) {
        // The first press and the confirmed second pass both run this check, so a session that
        // stops being in progress between them is not finished.
        if (!CalibrateSessionStatusEnum.GOING.getCode().equals(session.getString("calibratestatus"))) {
            return ResManager.loadKDString("校准会状态是“进行中”，才能完成校准。", "OnlineCalibrationFinishFormService_1", "tdc-oatr-business");
        }
        return null;
    }

    /** The session of the page (option calSessionId, else the page's param). */
    @Override
    protected List<Object> getSelectedIds(AbstractFormPlugin plugin, OperateOption option) {
        // The option is read first, so a caller passing calSessionId overrides the page param;
        // showConfirmForm passes an empty option and therefore always reads the page param.
        Object sessionId = option.getVariableValue("calSessionId", null);
        if (sessionId == null) {
            sessionId = plugin.getView().getFormShowParameter().getCustomParam("calSessionId");
        }
        Long id = DomainDataHelper.toLong(sessionId);
        // An id that does not convert gives an empty list, and the first press then shows the
        // "please select" message and cancels.
        return id == null ? Collections.emptyList() : new ArrayList<>(Collections.singletonList(id));
    }

    /** The confirm dialog shows the session's counts: persons, calibrated, not calibrated. */
    @Override
    protected void showConfirmForm(AbstractFormPlugin plugin, String opKey, String opName, int total, int validNum,
                                   List<String> errors) {
        // The total, valid count and errors given by the base are not used; the dialog shows the
        // session's own counts, and 0 stands in only when the page holds no session id.
        Long sessionId = getSelectedIds(plugin, OperateOption.create()).stream().findFirst()
                .map(id -> (Long) id).orElse(0L);
        DynamicObject[] rows = new OnlineCalibrationQueryService().getOnlineCalibrationOriginalData(sessionId);
        int calibrated = 0;
        for (DynamicObject row : rows) {
            String result = row.getString("calibrateresult");
            // A row counts as calibrated only when it has a result that differs from its position
            // before: before A1 and result A1 is not calibrated, result B2 is.
            if (HRStringUtils.isNotEmpty(result) && !HRStringUtils.equals(result, row.getString("calibratebefore"))) {
                calibrated++;
            }
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_FINISH_CONFIRM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Not calibrated is the rest of the rows: 10 rows with 3 calibrated show 7.
        parameter.setCustomParam("lbl_allnum", String.valueOf(rows.length));
        // The extra section gets zero and empty text and is hidden by isShowExt "0".
        parameter.setCustomParam("lbl_fitnumext", "0");
        parameter.setCustomParam("lbl_fitext", "");
        parameter.setCustomParam("lbl_fitnum", String.valueOf(calibrated));
        parameter.setCustomParam("lbl_fit", ResManager.loadKDString("人已校准", "OnlineCalibrationFinishFormService_2", "tdc-oatr-business"));
        parameter.setCustomParam("lbl_nofitnum", String.valueOf(rows.length - calibrated));
        parameter.setCustomParam("lbl_nofit", ResManager.loadKDString("人未调整，保持校准前落位", "OnlineCalibrationFinishFormService_3", "tdc-oatr-business"));
        parameter.setCustomParam("lbl_final", ResManager.loadKDString("完成校准后不可再调整，确认要完成校准吗？", "OnlineCalibrationFinishFormService_4", "tdc-oatr-business"));
        parameter.setCustomParam("isShowExt", "0");
        parameter.setCustomParam("isShowFit", "1");
        parameter.setCustomParam("isShowNotFit", "1");
        // The same action id that callOperateCloseCallback compares against, so the dialog's
        // return reaches doOperationClosedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(plugin, getActionId(opKey)));
        plugin.getView().showForm(parameter);
    }

    /**
     * Close callbacks of the detail list: a confirmed finish dialog runs the finish again.
     */
    public void callOperateCloseCallback(ClosedCallBackEvent closedCallBackEvent, AbstractFormPlugin plugin) {
        // Other action ids are ignored; the session id confirmed on the first press comes from the
        // page cache, not from the event.
        if (HRStringUtils.equals(closedCallBackEvent.getActionId(), getActionId(OP_ACTUAL_FINISH))) {
            doOperationClosedCallBack(closedCallBackEvent.getReturnData(), OP_ACTUAL_FINISH, plugin);
        }
    }

    @Override
    protected void fillConfirmOption(IFormView view, OperateOption option) {
        // Both page params are copied into the second-pass option so they travel with the invoked
        // operation; absent params are left unset.
        Object activityId = view.getFormShowParameter().getCustomParam("activityId");
        Object sessionId = view.getFormShowParameter().getCustomParam("calSessionId");
        if (activityId != null) {
            option.setVariableValue("activityId", String.valueOf(activityId));
        }
        if (sessionId != null) {
            option.setVariableValue("calSessionId", String.valueOf(sessionId));
        }
    }

    /** Writes the final positions to the review objects and ends the session. */
    @Override
    protected void execute(List<DynamicObject> records, AbstractFormPlugin plugin, OperateOption option) {
        HRBaseServiceHelper objectHelper = new HRBaseServiceHelper(ReviewActivityApplicationService.ENTITY_OBJECT);
        for (DynamicObject session : records) {
            long sessionId = session.getLong("id");
            // The session's talent map id becomes the mapkey of the object's map entry.
            String mapId = session.getString("talentmap");
            DynamicObject[] rows = new OnlineCalibrationQueryService().getOnlineCalibrationOriginalData(sessionId);
            Map<Long, String> finalPositions = new HashMap<>(16);
            for (DynamicObject row : rows) {
                String result = row.getString("calibrateresult");
                // The final position is the calibrated result when set, else the position before;
                // when both are missing the empty string makes writeMapResult skip the object.
                String position = HRStringUtils.isNotEmpty(result) ? result : row.getString("calibratebefore");
                // Two rows for the same review object leave only the later row's position.
                finalPositions.put(row.getLong("reviewobject.id"), position == null ? "" : position);
            }
            // A session with no rows still gets its recommendations step and is finished; only the
            // object update is skipped.
            if (!finalPositions.isEmpty()) {
                DynamicObject[] objects = objectHelper.loadDynamicObjectArray(new QFilter[]{
                        new QFilter("id", "in", new ArrayList<>(finalPositions.keySet()))});
                for (DynamicObject object : objects) {
                    writeMapResult(object, mapId, finalPositions.get(object.getLong("id")));
                    // Only objects not yet calibrated move to calibrated; other statuses are kept.
                    if (ObjectStatusEnum.GOING_UNCHECK.getCode().equals(object.getString("reviewstatus"))) {
                        object.set("reviewstatus", ObjectStatusEnum.GOING_CHECK.getCode());
                    }
                }
                // The objects are saved before the recommendations are copied and before the
                // session is ended.
                objectHelper.save(objects);
            }
            copyRecommendations(rows);
            // The session is ended last, after its objects and rows have been written.
            new CalibrateSessionApplicationService().finishCalibrate(sessionId);
        }
    }

    /** Upserts the map result row (mapkey = map id) of a review object. */
    private static void writeMapResult(DynamicObject object, String mapId, String position) {
        // An empty map id or position leaves the object's map entry unchanged.
        if (HRStringUtils.isEmpty(mapId) || HRStringUtils.isEmpty(position)) {
            return;
        }
        upsertEntryRow(object.getDynamicObjectCollection("entryentity_map"), "mapkey", mapId, "mapvalue", position);
    }

    /** Copies the recommendations of each row's review object into the row's own entries. */
    private static void copyRecommendations(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            long objectId = row.getLong("reviewobject.id");
            // Each row's pool and echelon entries are filled from its review object's current
            // recommendations.
            copyInto(row.getDynamicObjectCollection("topool_entry"), new RecommendToPoolService().queryByReviewObjectId(objectId),
                    "talentpool", "reason", "recommenduser");
            copyInto(row.getDynamicObjectCollection("toechelon_entry"), new ToEchelonQueryService().queryByReviewObjectId(objectId),
                    "echelontarget", "echelonready", "echelonreason", "echelonreferrer", "echelonsource");
        }
        // The rows are saved as online calibration records in one call after all are filled.
        new HRBaseServiceHelper(OnlineCalibrationApplicationService.ENTITY_ONLINE_CALIBRATION).save(rows);
    }

    /** Replaces the entry's rows with one row per record, holding the record's values of the fields. */
    private static void copyInto(DynamicObjectCollection entry, DynamicObject[] records, String... fields) {
        // Clearing first means a repeated copy does not double the rows; a review object with no
        // recommendations leaves the entry empty.
        entry.clear();
        for (DynamicObject record : records) {
            DynamicObject row = entry.addNew();
            for (String field : fields) {
                // Values are copied by field name, so each named field must exist on both the
                // source record and the entry row.
                row.set(field, record.get(field));
            }
        }
    }
}
