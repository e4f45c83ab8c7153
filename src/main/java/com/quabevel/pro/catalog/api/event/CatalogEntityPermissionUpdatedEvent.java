/*
 * Published after a collaborator change, with the item's id and the user who made the change.
 */
package com.quabevel.pro.catalog.api.event;

import com.quabevel.pro.event.api.Event;

import lombok.Value;

/** The collaborators of a catalog item changed. */
@Value
public class CatalogEntityPermissionUpdatedEvent implements Event {
    String entityId;
    String triggeredByUserId;
}
