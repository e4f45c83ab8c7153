package com.quabevel.pro.job.api;

/**
 * How many runs of one descriptor are remembered.
 */
public sealed interface JobInstanceRollingPolicy {

    /**
     * Keeps the newest {@code limit} runs; older finished runs are forgotten.
     */
    record FixedLimit(int limit) implements JobInstanceRollingPolicy {
    }
}
