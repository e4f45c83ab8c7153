/*
 * Hands an unexpected throwable to whatever reporting the program uses.
 */
package com.quabevel.pro.common.exceptions;

public interface ExceptionReportingService {

    void report(Throwable throwable);
}
