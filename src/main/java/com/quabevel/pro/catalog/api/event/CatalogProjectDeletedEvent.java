/*
 * Immutable event holding the removed project's id and the acting user's id.
 */
package com.quabevel.pro.catalog.api.event;

import com.quabevel.pro.event.api.Event;

import lombok.Value;

/** A project folder was removed. */
@Value
public class CatalogProjectDeletedEvent implements Event {
    String entityId;
    String triggeredByUserId;
}
