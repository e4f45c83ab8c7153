/*
 * Starts job runs by descriptor id; InProcessJobService implements it together with
 * JobMonitorService.
 */
package com.quabevel.pro.job.api;

public interface JobExecutionService {

    /**
     * Runs a job of the descriptor on the calling thread (callers may hand over request streams)
     * and rethrows its failure.
     *
     * @throws IllegalArgumentException when no descriptor has the id
     */
    void execute(JobDescriptorId descriptorId, ExecutableJobParameters parameters);
}
