/*
 * Declares the single operation for recording that a user was deleted, with whoever received the
 * transferred data.
 */
package com.quabevel.team.user.core.application.activity;

public interface TeamUserActivityLoggingService {

    void notifyUserDeleted(
            String targetUserId,
            String targetUsername,
            String transferUserId,
            String transferUsername,
            String triggeredById);
}
