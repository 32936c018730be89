// Stand-in for the platform's job progress form: runs the job's task class in-process once the user's action has ended, then fires the close callback on the calling view's plug-in.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;

public final class JobForm {

    private static final Log LOG = LogFactory.getLog(JobForm.class);

    /**
     * Like a background job, the task runs after the current user action (the dispatching event)
     * has ended. Runs the task, then calls closedCallBack on the plug-in named by the close callback with
     * return data {"taskend": "true", "success": "true"|"false", "message": ..., "jobid": ...} plus
     * whatever the task fed back. Returns that data (filled when the job has run).
     */
    public static Map<String, String> dispatch(JobFormInfo jobFormInfo, IFormView view) {
        Map<String, String> returnData = new HashMap<>();
        FormView.runAfterAction(() -> run(jobFormInfo, view, returnData));
        return returnData;
    }

    private static void run(JobFormInfo jobFormInfo, IFormView view, Map<String, String> returnData) {
        JobInfo jobInfo = jobFormInfo.getJobInfo();
        returnData.put("jobid", jobInfo.getId());
        try {
            Class<?> taskClass = Class.forName(jobInfo.getTaskClassname());
            AbstractTask task = (AbstractTask) taskClass.getDeclaredConstructor().newInstance();
            Map<String, Object> params = jobInfo.getParams() == null ? new HashMap<>() : jobInfo.getParams();
            task.execute(RequestContext.get(), params);
            task.getCustomData().forEach((k, v) -> returnData.put(k, v == null ? null : String.valueOf(v)));
            returnData.put("success", "true");
        } catch (Exception e) {
            LOG.error("job " + jobInfo.getName() + " failed", e);
            returnData.put("success", "false");
            returnData.put("message", String.valueOf(e.getCause() != null ? e.getCause() : e));
        }
        returnData.put("taskend", "true");
        fireCloseCallBack(jobFormInfo.getCloseCallBack(), view, returnData);
    }

    private static void fireCloseCallBack(CloseCallBack callBack, IFormView view, Object returnData) {
        if (callBack == null || !(view instanceof FormView)) {
            return;
        }
        String className = callBack.getControllerClassName();
        for (AbstractFormPlugin plugin : ((FormView) view).getPlugins()) {
            if (className == null || plugin.getClass().getName().equals(className)) {
                plugin.closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), returnData));
                if (className != null) {
                    return;
                }
            }
        }
    }
}
