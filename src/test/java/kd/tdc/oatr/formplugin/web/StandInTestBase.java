package kd.tdc.oatr.formplugin.web;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

/**
 * Base of the job tests: each test starts on an empty store with the stand-in's tables reset
 * (current user 1, everything permitted, no code rules, no locks).
 */
public abstract class StandInTestBase {

    @BeforeEach
    void resetStandIn() {
        Store.clear();
        Host.reset();
    }

    /** The form the view opened last. */
    public static FormView lastChild(FormView view) {
        List<FormView> children = view.getChildren();
        return children.get(children.size() - 1);
    }

    /** The message the view showed last. */
    public static String lastMessage(FormView view) {
        List<String> messages = view.getMessages();
        return messages.get(messages.size() - 1);
    }
}
