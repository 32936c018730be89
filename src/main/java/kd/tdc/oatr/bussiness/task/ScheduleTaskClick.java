/*
 * Named as the click handler of the background job that generates review objects
 * (GenReviewObjectTask): the job form may go to the background, and clicking its notice brings
 * the job form back. It holds no behaviour of its own.
 */
package kd.tdc.oatr.bussiness.task;

public class ScheduleTaskClick {
}
