/*
 * Immutable event holding a list of changed scheduled event ids and the acting user's id.
 */
package com.quabevel.pro.catalog.api.event;

import com.quabevel.pro.event.api.Event;

import java.util.List;

import lombok.Value;

/** Scheduled events were changed. */
@Value
public class CatalogScheduledEventUpdatedEvent implements Event {
    List<String> ids;
    String triggeredByUserId;
}
