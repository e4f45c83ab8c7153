/*
 * Token states; of these, validate rejects only USED and CANCELLED.
 */
package com.quabevel.team.user.core.domain.model.identity;

public enum TemporaryTokenStatus {
    CREATED, NOTIFICATION_FAILED, NOTIFICATION_SENT, USED, CANCELLED
}
