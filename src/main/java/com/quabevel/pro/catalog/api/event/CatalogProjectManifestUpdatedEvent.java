/*
 * Immutable event holding the changed manifest's entity id and the acting user's id.
 */
package com.quabevel.pro.catalog.api.event;

import com.quabevel.pro.event.api.Event;

import lombok.Value;

/** A project manifest was changed. */
@Value
public class CatalogProjectManifestUpdatedEvent implements Event {
    String entityId;
    String triggeredByUserId;
}
