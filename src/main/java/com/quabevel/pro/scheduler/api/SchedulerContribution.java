/*
 * The definitions of all contributions are merged into one map keyed by definition id.
 */
package com.quabevel.pro.scheduler.api;

import java.util.Collection;

/** Areas add the job definitions they schedule. */
public interface SchedulerContribution {
    Collection<ScheduledJobDefinition> jobDefinitions();
}
