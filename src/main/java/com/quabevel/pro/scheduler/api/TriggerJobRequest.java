package com.quabevel.pro.scheduler.api;

import java.util.Map;

/** Runs a scheduled job now, as userId. */
public record TriggerJobRequest(String userId, String jobName, String jobGroup, Map<String, ?> data) {
}
