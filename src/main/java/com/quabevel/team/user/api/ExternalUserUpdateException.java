package com.quabevel.team.user.api;

/**
 * Exception which indicates that updating of external user was failed.
 *
 */
public class ExternalUserUpdateException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it. It carries only a message and no cause.
     */
    public ExternalUserUpdateException(String message) {
        super(message);
    }
}
