/*
 * Lombok's @Value makes every field private and final with a getter, and @Builder gives a builder.
 * Entries are therefore immutable, and fields not marked nullable are meant to be set.
 */
package com.quabevel.pro.activity.api.representation;

import com.quabevel.pro.activity.api.ActivityDetails;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Value;

/**
 * One entry of the activity log: who (actor) did what (type, action) to which object, and for
 * whom (target) when it is addressed to another user.
 */
@Value
@Builder
public class ActivityRepresentation {
    String type;
    String action;
    @Nullable String actorId;
    @Nullable String objectId;
    @Nullable String targetId;
    String title;
    /**
     * Type-specific extra data; it may be null when the activity type has none.
     */
    @Nullable ActivityDetails details;
}
