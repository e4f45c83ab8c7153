package com.quabevel.core.assistantai.api.history.events;

import com.quabevel.core.serialization.api.SubtypeIdentifier;
import com.quabevel.pro.event.api.Notification;

/** Someone asked for a share token that is unknown or no longer active. */
@SubtypeIdentifier(baseType = Notification.class, identifier = "shared_chat_access_denied_notification")
public record SharedChatAccessDeniedNotification(String shareToken) implements Notification {
}
