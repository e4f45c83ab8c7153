/*
 * Reports each throwable by logging it at error level.
 */
package com.quabevel.pro.common.exceptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports to the server log: there is no outside error collector to send reports to.
 */
public class LoggingExceptionReportingService implements ExceptionReportingService {
    private static final Logger log = LoggerFactory.getLogger(LoggingExceptionReportingService.class);

    @Override
    public void report(Throwable throwable) {
        // Passing the throwable as the last argument makes SLF4J print its stack trace.
        log.error("Unexpected error reported", throwable);
    }
}
