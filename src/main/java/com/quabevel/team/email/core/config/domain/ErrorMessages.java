/*
 * User-facing error texts for the email server configuration: required-field messages for host,
 * port, from address, username and password, plus the outcomes of the availability check.
 */
package com.quabevel.team.email.core.config.domain;

public final class ErrorMessages {

    public static final String MAIL_HOST_MUST_BE_PROVIDED = "The mail server host must be provided";
    public static final String MAIL_PORT_MUST_BE_PROVIDED = "The mail server port must be provided";
    public static final String MAIL_FROM_MUST_BE_PROVIDED = "The from email address must be provided";
    public static final String MAIL_USERNAME_MUST_BE_PROVIDED = "The authentication username must be provided";
    public static final String MAIL_PASSWORD_MUST_BE_PROVIDED = "The authentication password must be provided";

    /**
     * checkAvailability uses this message when no config is stored or the stored one is disabled,
     * and the next one when the connection test fails.
     */
    public static final String MAIL_CHECK_AVAILABILITY_SMTP_IS_DISABLED =
            "Please enable your SMTP Email Service first";
    public static final String MAIL_CHECK_AVAILABILITY_CONNECTION_FAILED =
            "Connection failed - please check your SMTP Email Service configuration";

    private ErrorMessages() {
    }
}
