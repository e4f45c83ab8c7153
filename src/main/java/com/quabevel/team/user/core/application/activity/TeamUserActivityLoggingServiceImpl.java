/*
 * Records a user deletion as one activity entry through the shared activity logging service. The
 * entry carries the acting user and a UserDeletedDetails payload holding both the deleted user's
 * and the transfer target's id and name. The logging call runs inside a transaction.
 */
package com.quabevel.team.user.core.application.activity;

import com.quabevel.pro.activity.api.ActivityLoggingService;
import com.quabevel.pro.activity.api.representation.ActivityRepresentation;
import com.quabevel.pro.tx.Transactional;

import jakarta.inject.Inject;

public class TeamUserActivityLoggingServiceImpl implements TeamUserActivityLoggingService {

    /**
     * The same value is used as both the activity type and its action, and it matches the subtype
     * identifier on UserDeletedDetails.
     */
    private static final String USER_DELETED_NOTIFICATION_TYPE = "user_deleted";

    private final ActivityLoggingService activityLoggingService;

    @Inject
    public TeamUserActivityLoggingServiceImpl(final ActivityLoggingService activityLoggingService) {
        this.activityLoggingService = activityLoggingService;
    }

    @Transactional
    @Override
    public void notifyUserDeleted(
            final String targetUserId,
            final String targetUsername,
            final String transferUserId,
            final String transferUsername,
            final String triggeredById) {

        // The builder maps triggeredById to the actor; the other four arguments go unchanged into
        // the details object in constructor order.
        activityLoggingService.logActivity(
                ActivityRepresentation.builder()
                        .type(USER_DELETED_NOTIFICATION_TYPE)
                        .actorId(triggeredById)
                        .details(new UserDeletedDetails(targetUserId, targetUsername, transferUserId, transferUsername))
                        .title("User has been deleted")
                        .action(USER_DELETED_NOTIFICATION_TYPE)
                        .build());
    }
}
