/*
 * Schedules a named job to repeat at a fixed interval, or runs an already scheduled job once on
 * demand.
 */
package com.quabevel.pro.scheduler.api;

import java.time.Duration;

public interface SchedulerService {
    void scheduleAtFixedRate(ScheduleJobRequest request, Duration initialDelay, Duration interval)
            throws SchedulerException;

    void triggerScheduledJob(TriggerJobRequest request) throws SchedulerException;
}
