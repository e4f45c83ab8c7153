/*
 * Immutable event that, unlike the String-keyed project events, names the published copy by an
 * EntityId, alongside the acting user.
 */
package com.quabevel.pro.catalog.api.event;

import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.event.api.Event;

import lombok.Value;

/** A project version was published to the project hub. */
@Value
public class CatalogProjectPublishedEvent implements Event {
    EntityId publishedProjectId;
    String triggeredByUserId;
}
