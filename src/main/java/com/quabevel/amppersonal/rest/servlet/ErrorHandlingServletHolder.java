/*
 * Wraps one servlet for Jetty so that every ServletException, IOException or RuntimeException it
 * throws is reported through ExceptionReportingService on its way out.
 */
package com.quabevel.amppersonal.rest.servlet;

import com.quabevel.pro.common.exceptions.ExceptionReportingService;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServlet;

import java.io.IOException;

import org.eclipse.jetty.ee10.servlet.ServletHolder;

/**
 * Holds a servlet and reports what escapes it before Jetty turns it into an error page.
 */
public class ErrorHandlingServletHolder extends ServletHolder {
    private final ExceptionReportingService exceptionReportingService;

    public ErrorHandlingServletHolder(final HttpServlet servlet, final ExceptionReportingService exceptionReportingService) {
        super(servlet);
        this.exceptionReportingService = exceptionReportingService;
    }

    @Override
    public void handle(final ServletRequest request, final ServletResponse response) throws ServletException, IOException {
        try {
            super.handle(request, response);
        } catch (ServletException | IOException | RuntimeException e) {
            exceptionReportingService.report(e);
            // The same exception is rethrown, so Jetty still builds its error answer. Throwables
            // that are Errors pass through without a report.
            throw e;
        }
    }
}
