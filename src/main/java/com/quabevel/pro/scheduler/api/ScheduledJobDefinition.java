/*
 * Each definition is looked up by definitionId. Before each run the scheduler calls isEnabled,
 * then validateParameters, then provideParameters to build the parameters for the job named by
 * descriptorId.
 */
package com.quabevel.pro.scheduler.api;

import com.quabevel.pro.job.api.ExecutableJobParameters;
import com.quabevel.pro.job.api.JobDescriptorId;

import java.util.Map;

/** A job the scheduler can run: the data of a schedule become the parameters of one run. */
public interface ScheduledJobDefinition {
    String definitionId();

    boolean isEnabled(Map<String, ?> data);

    JobDescriptorId descriptorId();

    void validateParameters(Map<String, ?> data);

    ExecutableJobParameters provideParameters(Map<String, ?> data);
}
