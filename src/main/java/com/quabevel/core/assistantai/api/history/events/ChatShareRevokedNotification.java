package com.quabevel.core.assistantai.api.history.events;

import com.quabevel.core.serialization.api.SubtypeIdentifier;
import com.quabevel.pro.event.api.Notification;

/** A user stopped sharing a chat. */
@SubtypeIdentifier(baseType = Notification.class, identifier = "chat_share_revoked_notification")
public record ChatShareRevokedNotification(String userId, String chatId) implements Notification {
}
