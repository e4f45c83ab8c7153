/*
 * Static helper that logs how long an operation took: the current epoch milliseconds minus the
 * start time the caller recorded.
 */
package com.quabevel.pro.common.utils;

import org.slf4j.Logger;

public final class LoggingUtils {

    private LoggingUtils() {
    }

    /**
     * Logs a finished operation with the time it ran, from its start in epoch milliseconds.
     */
    public static void logSuccess(Logger log, String operation, long startMillis) {
        log.info("{} finished in {} ms", operation, System.currentTimeMillis() - startMillis);
    }
}
