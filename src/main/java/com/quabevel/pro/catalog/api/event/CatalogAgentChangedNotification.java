package com.quabevel.pro.catalog.api.event;

import com.quabevel.pro.event.api.Notification;
/** The AI agent or a client tool changed the catalog on behalf of this user. */
public record CatalogAgentChangedNotification(String userId) implements Notification {
}
