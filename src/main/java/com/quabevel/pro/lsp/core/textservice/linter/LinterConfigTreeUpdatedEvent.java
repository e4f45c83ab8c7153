/*
 * Notification naming the user whose linter configuration changed; Lombok's @Value makes the field
 * private and final and adds a getter, equals and hashCode.
 */
package com.quabevel.pro.lsp.core.textservice.linter;

import com.quabevel.pro.event.api.Notification;

import lombok.Value;

import javax.annotation.Nullable;

/** The linter configuration of a user changed, or of every user when the user id is null. */
@Value
public class LinterConfigTreeUpdatedEvent implements Notification {
    @Nullable
    String userId;

    public LinterConfigTreeUpdatedEvent(@Nullable final String userId) {
        this.userId = userId;
    }

    /**
     * The every-user form.
     */
    public LinterConfigTreeUpdatedEvent() {
        this(null);
    }
}
