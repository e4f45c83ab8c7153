/*
 * Immutable event whose id set lets one event cover many changed items, plus the acting user's id.
 */
package com.quabevel.pro.catalog.api.event;

import com.quabevel.pro.event.api.Event;

import java.util.Set;

import lombok.Value;

/** Items inside projects were changed. */
@Value
public class CatalogProjectUpdateEvent implements Event {
    Set<String> entityIds;
    String triggeredByUserId;
}
