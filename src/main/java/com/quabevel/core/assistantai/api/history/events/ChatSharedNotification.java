package com.quabevel.core.assistantai.api.history.events;

import com.quabevel.core.serialization.api.SubtypeIdentifier;
import com.quabevel.pro.event.api.Notification;

/** A user shared one of their chats. */
@SubtypeIdentifier(baseType = Notification.class, identifier = "chat_shared_notification")
public record ChatSharedNotification(String userId, String chatId, String shareToken) implements Notification {
}
