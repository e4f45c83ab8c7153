package com.quabevel.team.user.api;

/**
 * Exception which indicates that creation local record for external user was failed.
 */
public class ExternalUserCreationException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it. It carries only a message and no cause.
     */
    public ExternalUserCreationException(String message) {
        super(message);
    }
}
