/*
 * Contract for a job run: InProcessJobService runs every preprocess stage, then every execution
 * stage, feeding each stage the context the previous one returned and starting from the
 * descriptor's context.
 */
package com.quabevel.pro.job.api;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * One run of a job: the preprocess stages, then the execution stages, each handing its context to
 * the next.
 */
public interface ExecutableJob {

    @Nonnull
    JobDescriptorId descriptorId();

    @Nonnull
    JobDetailsModel details();

    @Nonnull
    JobKind kind();

    /**
     * Whether the finished run is written to the activity log.
     */
    boolean shouldBeLogged();

    @Nonnull
    List<Stage> preprocess();

    @Nonnull
    List<Stage> execution();

    /**
     * Asks a running run to stop; its stages end it by throwing QuabevelAbortedException.
     */
    void onAbort(@Nonnull ExecutionContext context);

    /**
     * One step; the context it returns is what the next stage receives.
     */
    interface Stage {

        @Nonnull
        String description();

        @Nonnull
        ExecutionContext execute(@Nonnull ExecutionContext context);
    }

    /**
     * State passed from stage to stage; each job has its own type.
     */
    interface ExecutionContext {

        /**
         * Casts this context to the job's own type; a wrong type throws ClassCastException.
         */
        default <T extends ExecutionContext> T unwrap(Class<T> type) {
            return type.cast(this);
        }
    }
}
