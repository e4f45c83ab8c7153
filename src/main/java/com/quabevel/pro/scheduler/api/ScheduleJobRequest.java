package com.quabevel.pro.scheduler.api;

import java.util.Map;

/** A job run repeatedly as userId; a request for a job name and group that is already scheduled replaces it when replaceExisting is set. */
public record ScheduleJobRequest(String userId, String definitionId, String jobName, String jobGroup,
                                 Map<String, ?> data, JobMisfirePolicy misfirePolicy, boolean replaceExisting) {
}
