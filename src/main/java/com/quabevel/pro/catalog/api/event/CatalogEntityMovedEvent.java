/*
 * Published after a move, with the moved item's id and the user who moved it.
 */
package com.quabevel.pro.catalog.api.event;

import com.quabevel.pro.event.api.Event;

import lombok.Value;

/** A catalog item was moved to another folder. */
@Value
public class CatalogEntityMovedEvent implements Event {
    String entityId;
    String triggeredByUserId;
}
