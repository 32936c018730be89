/*
 * Configuration of the included-persons filter grid (entity oatr_reviewpersonfilter): which
 * talent file fields a person scope may be built from.
 */
package kd.tdc.oatr.bussiness.application.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReviewPersonScopeConfigApplicationService {

    /** Talent file fields offered in the person scope grid, in display order. */
    private static final String[] FILTER_KEYS = {"employee", "empnumber", "affiliateadminorg", "org", "empgroup"};

    /**
     * Field keys of the person scope grid (a new list each call).
     */
    public List<String> getFilterKeys() {
        return new ArrayList<>(Arrays.asList(FILTER_KEYS));
    }
}
