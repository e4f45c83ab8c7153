/*
 * Immutable event holding the project's entity id and the id of the user who acted.
 */
package com.quabevel.pro.catalog.api.event;

import com.quabevel.pro.event.api.Event;

import lombok.Value;

/** A project folder was created, or a folder became a project. */
@Value
public class CatalogProjectCreatedEvent implements Event {
    String entityId;
    String triggeredByUserId;
}
