/*
 * Read side of job runs, listing the history that InProcessJobService keeps.
 */
package com.quabevel.pro.job.api;

import java.util.List;

public interface JobMonitorService {

    /**
     * The remembered runs of the descriptor, oldest first.
     */
    List<JobInstanceRepresentation> jobsOfDescriptorId(JobDescriptorId descriptorId);
}
