package com.quabevel.core.assistantai.api.history.events;

import com.quabevel.core.serialization.api.SubtypeIdentifier;
import com.quabevel.pro.event.api.Notification;

/** Someone opened a shared chat. */
@SubtypeIdentifier(baseType = Notification.class, identifier = "shared_chat_viewed_notification")
public record SharedChatViewedNotification(String chatId, String shareToken, String ownerUserId) implements Notification {
}
