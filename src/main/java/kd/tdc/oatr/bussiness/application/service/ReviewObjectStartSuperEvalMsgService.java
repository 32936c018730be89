/*
 * Messages of the superior evaluation: start, reminder and hand-over notices to the evaluators
 * of review objects. The platform's message center is not part of this repository, so each
 * notice is written to the log; the methods return the notices sent.
 */
package kd.tdc.oatr.bussiness.application.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ReviewObjectStartSuperEvalMsgService {

    private static final Log LOG = LogFactory.getLog(ReviewObjectStartSuperEvalMsgService.class);

    /**
     * Tells each new evaluator that an evaluation was handed over to them.
     */
    public List<String> sendTransferMsg(DynamicObject[] reviewObjects) {
        return send(reviewObjects, "“%s”中“%s”的上级评议已转交给你，请及时评议。");
    }

    /**
     * Tells each evaluator that the superior evaluation of an object started.
     */
    public List<String> sendStartMsg(DynamicObject[] reviewObjects) {
        return send(reviewObjects, "“%s”已发起对“%s”的上级评议，请及时评议。");
    }

    /**
     * Reminds each evaluator of an evaluation still open.
     */
    public List<String> sendUrgeMsg(DynamicObject[] reviewObjects) {
        return send(reviewObjects, "“%s”中“%s”的上级评议尚未完成，请尽快评议。");
    }

    private static List<String> send(DynamicObject[] reviewObjects, String template) {
        List<String> sent = new ArrayList<>(10);
        if (reviewObjects == null) {
            return sent;
        }
        for (DynamicObject reviewObject : reviewObjects) {
            long evaluatorId = reviewObject.getLong("superevalemp.id");
            if (evaluatorId == 0L) {
                continue;
            }
            String text = String.format(template, reviewObject.getString("reviewactivity.name"),
                    reviewObject.getString("employee.name"));
            LOG.info("superior evaluation message to {}: {}", evaluatorId, text);
            sent.add(text);
        }
        return sent;
    }
}
