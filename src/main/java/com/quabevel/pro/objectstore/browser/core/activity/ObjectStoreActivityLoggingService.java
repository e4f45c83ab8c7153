/*
 * Writes an activity entry to the current user at each step of an object deletion. The three
 * public methods differ only in action key and title text.
 */
package com.quabevel.pro.objectstore.browser.core.activity;

import com.quabevel.pro.activity.api.ActivityLoggingService;
import com.quabevel.pro.activity.api.ActivityType;
import com.quabevel.pro.activity.api.representation.ActivityRepresentation;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

/**
 * Tells the user in the activity log how a deletion goes; the flow id joins the notices of one
 * deletion.
 */
public class ObjectStoreActivityLoggingService {

    private final ActivityLoggingService activityLoggingService;
    private final UserClientService userClientService;

    @Inject
    public ObjectStoreActivityLoggingService(ActivityLoggingService activityLoggingService, UserClientService userClientService) {
        this.activityLoggingService = activityLoggingService;
        this.userClientService = userClientService;
    }

    /**
     * Title example: name "a.csv" and platform "P" give "Deleting 'a.csv' from P".
     */
    public void notifyUserAboutDeletionStarted(String platform, String name, String flowId) {
        notifyUser("delete_started", "Deleting '%s' from %s".formatted(name, platform), flowId);
    }

    public void notifyUserAboutDeletionSucceed(String platform, String name, String flowId) {
        notifyUser("delete_succeeded", "'%s' deleted from %s".formatted(name, platform), flowId);
    }

    /**
     * The failure message follows a colon: "'a.csv' could not be deleted from P: denied".
     */
    public void notifyUserAboutDeletionFailed(String platform, String name, String message, String flowId) {
        notifyUser("delete_failed", "'%s' could not be deleted from %s: %s".formatted(name, platform, message), flowId);
    }

    private void notifyUser(String action, String title, String flowId) {
        // With no current user, both actor and target are null.
        var userId = userClientService.currentUserId().orElse(null);
        // The activity type is always the object-store type; the action key tells start, success
        // and failure apart.
        activityLoggingService.logActivityTx(ActivityRepresentation.builder()
                .type(ActivityType.OBJECT_STORE.getName())
                .action(action)
                .actorId(userId)
                .targetId(userId)
                .objectId(flowId)
                .title(title)
                .build());
    }
}
