/*
 * Batch status change of review activities (oatr_reviewactivity, field activitystatus) from the
 * activity list; the review objects of the activities follow (field reviewstatus).
 */
package kd.tdc.oatr.bussiness.application.batchconfirm.activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.oatr.bussiness.application.batchconfirm.AbstractBatchConfirmFormService;
import kd.tdc.oatr.common.constants.enums.ObjectStatusEnum;

/**
 * Subclasses supply the operation name, the per-activity check and the target status; execute is
 * reached only on the confirmed second pass, with the activities that passed validate then.
 */
public abstract class AbstractReviewActivityBatchFormService extends AbstractBatchConfirmFormService {

    public static final String ENTITY_ACTIVITY = "oatr_reviewactivity";
    public static final String ENTITY_OBJECT = "oatr_reviewobject";

    @Override
    protected String getEntity() {
        return ENTITY_ACTIVITY;
    }

    /** The status the activities get. */
    protected abstract String getTargetStatus();

    /** Object status (from -> to) applied to the activities' review objects: by default every open object ends. */
    protected Map<String, String> getObjectStatusChange() {
        // Keys are the object statuses to change and values their new status; only objects whose
        // status is a key are loaded in execute, so an object already in END is left alone.
        Map<String, String> change = new HashMap<>(4);
        change.put(ObjectStatusEnum.WAIT_START.getCode(), ObjectStatusEnum.END.getCode());
        change.put(ObjectStatusEnum.GOING_UNCHECK.getCode(), ObjectStatusEnum.END.getCode());
        change.put(ObjectStatusEnum.GOING_CHECK.getCode(), ObjectStatusEnum.END.getCode());
        return change;
    }

    @Override
    protected void execute(List<DynamicObject> records, AbstractFormPlugin plugin, OperateOption option) {
        // The activities are saved before their review objects are loaded or changed.
        saveStatus(records, "activitystatus", getTargetStatus());

        Map<String, String> statusChange = getObjectStatusChange();
        List<Long> activityIds = records.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        HRBaseServiceHelper objectHelper = new HRBaseServiceHelper(ENTITY_OBJECT);
        // Both filters apply together: an object is loaded only when it belongs to one of the
        // processed activities and its reviewstatus is a key of statusChange.
        DynamicObject[] objects = objectHelper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("reviewactivity.id", "in", activityIds),
                new QFilter("reviewstatus", "in", new ArrayList<>(statusChange.keySet()))});
        // No open object under these activities means nothing more to save.
        if (objects == null || objects.length == 0) {
            return;
        }
        for (DynamicObject object : objects) {
            // The lookup always finds a value, since the query admitted only statuses that are
            // keys; for example, a GOING_CHECK object becomes END under the default map.
            object.set("reviewstatus", statusChange.get(object.getString("reviewstatus")));
        }
        objectHelper.save(objects);
    }
}
