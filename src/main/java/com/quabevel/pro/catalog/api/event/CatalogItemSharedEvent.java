/*
 * Immutable event naming the shared item, the user ids it went to, and the acting user.
 */
package com.quabevel.pro.catalog.api.event;

import com.quabevel.pro.event.api.Event;

import java.util.Set;

import lombok.Value;

/** A catalog item was shared with users. */
@Value
public class CatalogItemSharedEvent implements Event {
    String entityId;
    Set<String> sharedWithUsers;
    String triggeredByUserId;
}
