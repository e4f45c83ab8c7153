/*
 * Published once for a whole deletion, with every removed item id and the user who removed them.
 */
package com.quabevel.pro.catalog.api.event;

import com.quabevel.pro.event.api.Event;

import java.util.List;

import lombok.Value;

/** Catalog items were removed, with everything below them. */
@Value
public class CatalogEntityDeletedEvent implements Event {
    List<String> ids;
    String triggeredByUserId;
}
