/*
 * Immutable event holding a list of new SQL asset ids and the acting user's id.
 */
package com.quabevel.pro.catalog.api.event;

import com.quabevel.pro.event.api.Event;

import java.util.List;

import lombok.Value;

/** SQL assets were created. */
@Value
public class CatalogSqlEntityAddedEvent implements Event {
    List<String> ids;
    String triggeredByUserId;
}
