package com.quabevel.pro.job.api;

/**
 * What a job run is started with; each descriptor has its own type.
 */
public interface ExecutableJobParameters {
}
