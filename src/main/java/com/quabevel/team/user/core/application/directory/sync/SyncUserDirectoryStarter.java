/*
 * On start-up, registers a distributed task that sets up periodic directory sync. When run, it
 * acts as a fixed user, reads the configured user directory, and schedules the sync job with that
 * directory's sync interval in minutes, with the first run due at once. If no directory is
 * configured, nothing is scheduled.
 */
package com.quabevel.team.user.core.application.directory.sync;

import com.quabevel.pro.common.lifecycle.Lifecycle;
import com.quabevel.pro.common.lifecycle.Task;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.team.user.api.UserDirectoryApplicationService;

import jakarta.inject.Inject;

import java.time.Duration;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SyncUserDirectoryStarter implements Lifecycle, Runnable {

    private final UserClientService userService;
    private final UserDirectoryApplicationService userDirectoryService;
    private final SyncUserDirectoryScheduler syncUserDirectoryScheduler;


    @Inject
    public SyncUserDirectoryStarter(
        UserClientService userService,
        UserDirectoryApplicationService userDirectoryService,
        SyncUserDirectoryScheduler syncUserDirectoryScheduler
    ) {
        this.userService = userService;
        this.userDirectoryService = userDirectoryService;
        this.syncUserDirectoryScheduler = syncUserDirectoryScheduler;
    }


    @Override
    public Optional<Task> onStartTask() {
        // The task refers to this class, which provides the work through run below.
        return Optional.of(Task.distributed("SyncUserDirectoryStarter/schedule", SyncUserDirectoryStarter.class));
    }

    /**
     * The interval is cut to an int and used as minutes: an interval of 30 gives a 30-minute rate
     * starting after Duration.ZERO. Scheduling errors are logged inside schedule, so run itself
     * does not fail on them.
     */
    @Override
    public void run() {
        // scheduling is done on behalf of a fixed user id
        userService.doAs(
            "da7re4af-1aad-182a-a8be-b3e75hr59ed1",
            () -> userDirectoryService.getUserDirectory()
                .map(dto -> dto.getSync().getInterval())
                .ifPresent(interval -> syncUserDirectoryScheduler.schedule(
                    Duration.ZERO, Duration.ofMinutes(interval.intValue()))
                )
        );
    }
}
