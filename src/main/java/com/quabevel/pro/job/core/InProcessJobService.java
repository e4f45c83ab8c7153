/*
 * Looks up a descriptor by id, builds its job and first context, records a Run in a per-descriptor
 * deque, then threads the context through all stages on the caller's thread. The run's final state
 * is set in finally, so every outcome is recorded, and the activity log gets an entry when the job
 * asks for one. jobsOfDescriptorId reads the same deques; each deque is guarded by its own lock,
 * while the map itself is concurrent.
 */
package com.quabevel.pro.job.core;

import com.quabevel.pro.activity.api.ActivityLoggingService;
import com.quabevel.pro.activity.api.ActivityType;
import com.quabevel.pro.activity.api.representation.ActivityRepresentation;
import com.quabevel.pro.common.exceptions.QuabevelAbortedException;
import com.quabevel.pro.job.api.ExecutableJob;
import com.quabevel.pro.job.api.ExecutableJobParameters;
import com.quabevel.pro.job.api.JobDescriptor;
import com.quabevel.pro.job.api.JobDescriptorId;
import com.quabevel.pro.job.api.JobExecutionService;
import com.quabevel.pro.job.api.JobInstanceRepresentation;
import com.quabevel.pro.job.api.JobInstanceRepresentation.State;
import com.quabevel.pro.job.api.JobInstanceRollingPolicy;
import com.quabevel.pro.job.api.JobMonitorService;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs jobs on the calling thread and remembers their runs in memory, trimmed by each
 * descriptor's rolling policy.
 */
public class InProcessJobService implements JobExecutionService, JobMonitorService {

    /**
     * Keyed by getId; two descriptors with the same id make the constructor fail with
     * IllegalStateException from Collectors.toMap.
     */
    private final Map<JobDescriptorId, JobDescriptor<? extends ExecutableJobParameters>> descriptors;
    private final ActivityLoggingService activityLoggingService;
    private final UserClientService userClientService;
    /**
     * The oldest run sits at the head; computeIfAbsent gives exactly one deque per id, and
     * ArrayDeque is not thread-safe, so every access synchronizes on it.
     */
    private final Map<JobDescriptorId, Deque<Run>> runs = new ConcurrentHashMap<>();

    @Inject
    public InProcessJobService(
            Set<JobDescriptor<? extends ExecutableJobParameters>> descriptors,
            ActivityLoggingService activityLoggingService,
            UserClientService userClientService) {
        this.descriptors = descriptors.stream().collect(Collectors.toMap(JobDescriptor::getId, Function.identity()));
        this.activityLoggingService = activityLoggingService;
        this.userClientService = userClientService;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void execute(JobDescriptorId descriptorId, ExecutableJobParameters parameters) {
        var descriptor = (JobDescriptor<ExecutableJobParameters>) descriptors.get(descriptorId);
        if (descriptor == null) {
            throw new IllegalArgumentException("No job is registered under " + descriptorId.id());
        }
        // Failures while building the job or its context escape before start, so no run is
        // recorded for them.
        ExecutableJob job = descriptor.createExecutableJob(parameters);
        ExecutableJob.ExecutionContext context = descriptor.createExecutableJobContext(parameters);
        Run run = start(descriptor);
        // Starts as FAILED, so any other exception, which passes through finally, records the run
        // as failed.
        State state = State.FAILED;
        try {
            // preprocess and execution are each called once, before any stage runs, and joined
            // into one list.
            for (ExecutableJob.Stage stage : Stream.concat(job.preprocess().stream(), job.execution().stream()).toList()) {
                context = stage.execute(context);
            }
            state = State.SUCCEEDED;
        } catch (QuabevelAbortedException e) {
            state = State.ABORTED;
            throw e;
        } finally {
            run.finish(state);
            if (job.shouldBeLogged()) {
                // For an aborted run of id x, the action is aborted and the title is Job x
                // aborted.
                String outcome = state.name().toLowerCase(Locale.ROOT);
                activityLoggingService.logActivity(ActivityRepresentation.builder()
                        .type(ActivityType.JOB.getName())
                        .action(outcome)
                        .actorId(userClientService.currentUserId().orElse(null))
                        .title("Job %s %s".formatted(descriptorId.id(), outcome))
                        .build());
            }
        }
    }

    @Override
    public List<JobInstanceRepresentation> jobsOfDescriptorId(JobDescriptorId descriptorId) {
        // An unknown id yields an empty list; the throwaway deque is never stored.
        Deque<Run> ofDescriptor = runs.getOrDefault(descriptorId, new ArrayDeque<>());
        synchronized (ofDescriptor) {
            return ofDescriptor.stream().map(Run::toRepresentation).toList();
        }
    }

    private Run start(JobDescriptor<?> descriptor) {
        Run run = new Run(descriptor.getId(), Instant.now());
        Deque<Run> ofDescriptor = runs.computeIfAbsent(descriptor.getId(), id -> new ArrayDeque<>());
        synchronized (ofDescriptor) {
            ofDescriptor.addLast(run);
            // Example with limit 2: a deque holding SUCCEEDED a, RUNNING b and FAILED c gets the
            // new RUNNING d, giving size 4 and excess 2; a is removed, b skipped, c removed,
            // leaving b and d.
            if (descriptor.rollingPolicy().orElse(null) instanceof JobInstanceRollingPolicy.FixedLimit(int limit)) {
                // Runs still in progress are kept, even beyond the limit.
                var oldestFirst = ofDescriptor.iterator();
                // The count includes the new run, which is RUNNING and so is never removed itself.
                int excess = ofDescriptor.size() - limit;
                while (excess > 0 && oldestFirst.hasNext()) {
                    if (!oldestFirst.next().state.isProgress) {
                        oldestFirst.remove();
                        excess--;
                    }
                }
            }
        }
        return run;
    }

    private static final class Run {
        private final JobDescriptorId descriptorId;
        private final Instant createdOn;
        /**
         * Volatile because finish writes these fields without holding the deque lock that readers
         * hold.
         */
        private volatile State state = State.RUNNING;
        private volatile Instant updatedOn;

        private Run(JobDescriptorId descriptorId, Instant createdOn) {
            this.descriptorId = descriptorId;
            this.createdOn = createdOn;
            this.updatedOn = createdOn;
        }

        private void finish(State finalState) {
            updatedOn = Instant.now();
            state = finalState;
        }

        private JobInstanceRepresentation toRepresentation() {
            return new JobInstanceRepresentation(descriptorId, state, createdOn, updatedOn);
        }
    }
}
