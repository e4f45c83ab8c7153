package com.quabevel.pro.job.api;

/**
 * What a finished job run produced.
 */
public interface JobResultModel {
}
