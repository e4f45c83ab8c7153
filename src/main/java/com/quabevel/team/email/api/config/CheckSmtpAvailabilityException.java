/*
 * Checked exception declared by the email service's SMTP availability check.
 */
package com.quabevel.team.email.api.config;

public class CheckSmtpAvailabilityException extends Exception {
    public CheckSmtpAvailabilityException(final String message) {
        super(message);
    }
}
