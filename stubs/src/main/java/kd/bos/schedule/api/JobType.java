// Stand-in for the platform's job type enum: how a background job is scheduled.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
