/*
 * Checked error for a schedule or trigger request the scheduler refuses.
 */
package com.quabevel.pro.scheduler.api;

public class SchedulerException extends Exception {
    public SchedulerException(String message) {
        super(message);
    }
}
