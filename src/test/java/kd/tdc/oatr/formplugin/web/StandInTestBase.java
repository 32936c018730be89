package kd.tdc.oatr.formplugin.web;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.host.Host;
import kd.bos.host.Store;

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
}
