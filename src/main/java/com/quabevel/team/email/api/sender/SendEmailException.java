/*
 * Checked exception thrown by EmailSender when sending fails, keeping the cause.
 */
package com.quabevel.team.email.api.sender;

public class SendEmailException extends Exception {
    public SendEmailException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
