/*
 * Holds the payload of a user-deleted activity: the deleted user's id and name, and the id and
 * name of the user who received their data. The subtype annotation registers it under
 * "user_deleted" as a kind of ActivityDetails. The constructor properties let it be rebuilt from
 * serialized form, and the setters allow field-by-field population.
 */
package com.quabevel.team.user.core.application.activity;

import com.quabevel.core.serialization.api.SubtypeIdentifier;
import com.quabevel.pro.activity.api.ActivityDetails;

import java.beans.ConstructorProperties;

/**
 * This identifier must stay equal to the type string used by TeamUserActivityLoggingServiceImpl,
 * so stored entries resolve back to this class.
 */
@SubtypeIdentifier(baseType = ActivityDetails.class, identifier = "user_deleted")
public class UserDeletedDetails implements ActivityDetails {

    private String targetUserId;
    private String targetUsername;
    private String transferUserId;
    private String transferUsername;

    /**
     * The names here must match the parameter order exactly, because the constructor binds them by
     * position.
     */
    @ConstructorProperties({"targetUserId", "targetUsername", "transferUserId", "transferUsername"})
    public UserDeletedDetails(
            final String targetUserId,
            final String targetUsername,
            final String transferUserId,
            final String transferUsername) {
        this.targetUserId = targetUserId;
        this.targetUsername = targetUsername;
        this.transferUserId = transferUserId;
        this.transferUsername = transferUsername;
    }

    public String getTargetUserId() {
        return targetUserId;
    }

    public String getTargetUsername() {
        return targetUsername;
    }

    public String getTransferUserId() {
        return transferUserId;
    }

    public String getTransferUsername() {
        return transferUsername;
    }

    public void setTargetUserId(final String targetUserId) {
        this.targetUserId = targetUserId;
    }

    public void setTargetUsername(final String targetUsername) {
        this.targetUsername = targetUsername;
    }

    public void setTransferUserId(final String transferUserId) {
        this.transferUserId = transferUserId;
    }

    public void setTransferUsername(final String transferUsername) {
        this.transferUsername = transferUsername;
    }
}
