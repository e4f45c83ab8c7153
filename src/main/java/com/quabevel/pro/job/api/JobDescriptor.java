/*
 * Describes a job type: InProcessJobService indexes descriptors by getId and, for each run, calls
 * createExecutableJob and then createExecutableJobContext with the same parameters.
 */
package com.quabevel.pro.job.api;

import java.util.Optional;

/**
 * A kind of job, registered in the Multibinder set of JobDescriptor&lt;? extends
 * ExecutableJobParameters&gt;; builds a job and its first context for each run.
 */
public interface JobDescriptor<P extends ExecutableJobParameters> {

    JobDescriptorId getId();

    Class<? extends JobDetailsModel> getJobDetailsModelClass();

    Class<? extends JobResultModel> getJobResultModelClass();

    ExecutableJob createExecutableJob(P parameters);

    ExecutableJob.ExecutionContext createExecutableJobContext(P parameters);

    /**
     * Empty means every run of the descriptor is kept.
     */
    default Optional<JobInstanceRollingPolicy> rollingPolicy() {
        return Optional.empty();
    }
}
