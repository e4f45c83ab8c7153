/*
 * Turns any exception into an unchecked one, and logs failures with how long they ran.
 */
package com.quabevel.pro.common.utils;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;

import org.slf4j.Logger;

public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * An unchecked exception as it is; a checked one wrapped, keeping its message.
     */
    public static RuntimeException getRuntimeException(Exception exception) {
        if (exception instanceof RuntimeException runtimeException) {
            return runtimeException;
        }
        // The wrapper's message is null when the checked exception has none.
        return new QuabevelRuntimeException(exception.getMessage(), exception);
    }

    /**
     * Logs a failed operation with the time it ran, from its start in epoch milliseconds.
     */
    public static void logException(Logger log, Exception exception, String operation, long startMillis) {
        // With the exception as the last argument, SLF4J logs its stack trace in addition to
        // filling the two placeholders.
        log.error("{} failed after {} ms", operation, System.currentTimeMillis() - startMillis, exception);
    }
}
