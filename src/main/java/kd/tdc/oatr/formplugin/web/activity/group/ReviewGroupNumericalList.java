/*
 * Declares a review group edit form plugin with no logic of its own, relying entirely on
 * HRDataBaseEdit and ReviewActivityDetailCommon.
 */
package kd.tdc.oatr.formplugin.web.activity.group;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.tdc.oatr.formplugin.web.activity.detail.ReviewActivityDetailCommon;

public final class ReviewGroupNumericalList extends HRDataBaseEdit implements ReviewActivityDetailCommon {

}
