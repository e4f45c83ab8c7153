/*
 * Checked exception from testing an email configuration, keeping the underlying cause.
 */
package com.quabevel.team.email.api.config;

public class TestEmailConnectionException extends Exception {
    public TestEmailConnectionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
