/*
 * Asks the scheduler service to run the sync job, either at a fixed rate or once on demand, always
 * on behalf of the current user. Each request names the job "sync-user-directory" in group
 * "service-job", with empty parameters.
 */
package com.quabevel.team.user.core.application.directory.sync;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.scheduler.api.JobMisfirePolicy;
import com.quabevel.pro.scheduler.api.ScheduleJobRequest;
import com.quabevel.pro.scheduler.api.SchedulerException;
import com.quabevel.pro.scheduler.api.SchedulerService;
import com.quabevel.pro.scheduler.api.TriggerJobRequest;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.time.Duration;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SyncUserDirectoryScheduler {

    private final SchedulerService schedulerService;
    private final UserClientService userService;


    @Inject
    public SyncUserDirectoryScheduler(
        SchedulerService schedulerService,
        UserClientService userService
    ) {
        this.schedulerService = schedulerService;
        this.userService = userService;
    }


    /**
     * Failures are only logged, so a caller such as the startup task carries on when scheduling
     * fails.
     */
    public void schedule(Duration initialDelay, Duration interval) {
        try {
            // "SYNC-USER-DIRECTORY" equals SyncUserDirectoryExecutableJob.SYNC_DESCRIPTOR_ID, so
            // the scheduler can create that job from this request. The trailing true and RETRY are
            // passed through to the scheduler unchanged.
            var request = new ScheduleJobRequest(
                userService.existingCurrentUserId(),
                "SYNC-USER-DIRECTORY",
                "sync-user-directory",
                "service-job",
                Map.of(),
                JobMisfirePolicy.RETRY,
                true
            );
            schedulerService.scheduleAtFixedRate(request, initialDelay, interval);
        } catch (SchedulerException e) {
            // Nothing is rethrown here, so no periodic sync exists after this point, and the log
            // entry is the only trace of that.
            log.error("Error during LDAP Configuration scheduling", e);
        }
    }

    /**
     * Unlike schedule, a SchedulerException here is rethrown as QuabevelRuntimeException, so the
     * caller learns that the manual run was not triggered.
     */
    public void syncNow() {
        try {
            var request = new TriggerJobRequest(
                userService.existingCurrentUserId(),
                "sync-user-directory",
                "service-job",
                Map.of()
            );
            schedulerService.triggerScheduledJob(request);
        } catch (SchedulerException e) {
            throw new QuabevelRuntimeException(e);
        }
    }
}
