/*
 * Kind of a job, as returned by ExecutableJob.kind; SERVICE is the only value.
 */
package com.quabevel.pro.job.api;

public enum JobKind {
    SERVICE
}
