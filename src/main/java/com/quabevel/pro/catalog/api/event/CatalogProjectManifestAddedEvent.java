/*
 * Immutable event holding the new manifest's entity id and the acting user's id.
 */
package com.quabevel.pro.catalog.api.event;

import com.quabevel.pro.event.api.Event;

import lombok.Value;

/** A project manifest was created. */
@Value
public class CatalogProjectManifestAddedEvent implements Event {
    String entityId;
    String triggeredByUserId;
}
