// Stand-in for the platform's SDK extension point on the review object tree: a filter hook (default no-op).
package kd.sdk.tdc.oatr.business.extpoint.reviewobject;

public interface IReviewObjectTreeListExtPlugin {

    default void onEnableTreeListNumberFilter(EnableTreeListFilterEventArgs args) {
    }
}
