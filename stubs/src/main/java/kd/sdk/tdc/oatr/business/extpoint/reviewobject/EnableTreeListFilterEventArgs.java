// Stand-in for the platform's SDK event args of the review object tree filter: whether to filter, and the object ids to keep.
package kd.sdk.tdc.oatr.business.extpoint.reviewobject;

import java.util.ArrayList;
import java.util.List;

public class EnableTreeListFilterEventArgs {

    private boolean enableFilter;
    private List<Long> filterReviewObjectIds = new ArrayList<>();

    public EnableTreeListFilterEventArgs(long activityId, long userId, boolean collaborate) {
    }

    public boolean isEnableFilter() {
        return enableFilter;
    }

    public List<Long> getFilterReviewObjectIds() {
        return filterReviewObjectIds;
    }
}
