package com.quabevel.pro.job.api;

/**
 * What a job run works on, for display.
 */
public interface JobDetailsModel {
}
