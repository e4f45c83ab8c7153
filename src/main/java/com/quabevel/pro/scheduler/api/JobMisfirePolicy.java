/*
 * RETRY is the only policy a schedule request can name.
 */
package com.quabevel.pro.scheduler.api;

/** What happens to a run that was due while the scheduler could not start it. */
public enum JobMisfirePolicy {
    RETRY
}
