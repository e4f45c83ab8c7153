/*
 * Keeps fixed-rate schedules in memory, keyed by group and job name, and runs them on one daemon
 * thread. Definitions from all contributions are indexed by id at construction. A schedule request
 * looks up its definition. Each run, timed or triggered, goes through run, which checks isEnabled,
 * validates the data and executes the job as the given user. Runs never overlap, so a long run
 * delays every other job.
 */
package com.quabevel.pro.scheduler.core;

import com.quabevel.pro.job.api.JobExecutionService;
import com.quabevel.pro.scheduler.api.ScheduleJobRequest;
import com.quabevel.pro.scheduler.api.ScheduledJobDefinition;
import com.quabevel.pro.scheduler.api.SchedulerContribution;
import com.quabevel.pro.scheduler.api.SchedulerException;
import com.quabevel.pro.scheduler.api.SchedulerService;
import com.quabevel.pro.scheduler.api.TriggerJobRequest;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Duration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs scheduled jobs in this process, one at a time, each as the user that scheduled or triggered
 * it, so the job's permission checks see that user.
 */
@Singleton
public class LocalSchedulerService implements SchedulerService {
    private static final Logger log = LoggerFactory.getLogger(LocalSchedulerService.class);

    /**
     * Built with Collectors.toMap, so two contributions with the same definition id make
     * construction fail with IllegalStateException.
     */
    private final Map<String, ScheduledJobDefinition> definitions;
    private final JobExecutionService jobExecutionService;
    private final UserClientService userClientService;
    /**
     * Holds each schedule's definition and future so that triggers and replacements can find them.
     */
    private final Map<String, Scheduled> scheduled = new ConcurrentHashMap<>();
    /**
     * One thread, so scheduled and triggered runs queue behind each other; a daemon, so it doesn't
     * keep the JVM alive.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "local-scheduler");
        thread.setDaemon(true);
        return thread;
    });

    @Inject
    public LocalSchedulerService(Set<SchedulerContribution> contributions, JobExecutionService jobExecutionService,
                                 UserClientService userClientService) {
        this.definitions = contributions.stream().flatMap(c -> c.jobDefinitions().stream())
                .collect(Collectors.toMap(ScheduledJobDefinition::definitionId, Function.identity()));
        this.jobExecutionService = jobExecutionService;
        this.userClientService = userClientService;
    }

    @Override
    public void scheduleAtFixedRate(ScheduleJobRequest request, Duration initialDelay, Duration interval)
            throws SchedulerException {
        ScheduledJobDefinition definition = definitions.get(request.definitionId());
        if (definition == null) {
            throw new SchedulerException("No scheduled job definition " + request.definitionId());
        }
        // A zero or negative period would make scheduleAtFixedRate throw IllegalArgumentException;
        // it is reported as SchedulerException instead.
        if (interval.isZero() || interval.isNegative()) {
            throw new SchedulerException("The interval of job " + request.jobName() + " must be positive");
        }
        String key = key(request.jobName(), request.jobGroup());
        Scheduled previous = scheduled.get(key);
        if (previous != null && !request.replaceExisting()) {
            throw new SchedulerException("Job " + key + " is already scheduled");
        }
        // Durations are passed in milliseconds. A run that takes longer than the interval makes
        // the next start late rather than overlap.
        ScheduledFuture<?> future = executor.scheduleAtFixedRate(
                () -> run(definition, request.userId(), request.data()),
                initialDelay.toMillis(), interval.toMillis(), TimeUnit.MILLISECONDS);
        // The new schedule is stored before the old one is cancelled, and cancel(false) lets a run
        // already in progress finish.
        scheduled.put(key, new Scheduled(definition, future));
        if (previous != null) {
            previous.future().cancel(false);
        }
    }

    @Override
    public void triggerScheduledJob(TriggerJobRequest request) throws SchedulerException {
        Scheduled job = scheduled.get(key(request.jobName(), request.jobGroup()));
        if (job == null) {
            throw new SchedulerException("Job " + key(request.jobName(), request.jobGroup()) + " is not scheduled");
        }
        // Runs once with the trigger's user and data rather than the schedule's, after any run
        // already queued on the thread.
        executor.execute(() -> run(job.definition(), request.userId(), request.data()));
    }

    private void run(ScheduledJobDefinition definition, String userId, Map<String, ?> data) {
        // an exception must not reach the executor, which would cancel the repeated runs
        try {
            // When isEnabled returns false, nothing runs and nothing is logged.
            userClientService.doAs(userId, () -> {
                if (definition.isEnabled(data)) {
                    definition.validateParameters(data);
                    jobExecutionService.execute(definition.descriptorId(), definition.provideParameters(data));
                }
            });
        } catch (RuntimeException e) {
            log.error("Scheduled job {} failed", definition.definitionId(), e);
        }
    }

    private static String key(String jobName, String jobGroup) {
        // For group sync and name users, the key is sync/users.
        return jobGroup + "/" + jobName;
    }

    private record Scheduled(ScheduledJobDefinition definition, ScheduledFuture<?> future) {
    }
}
