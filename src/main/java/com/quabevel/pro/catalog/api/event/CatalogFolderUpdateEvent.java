/*
 * Published after a folder rename or retype, with its id and the user who changed it.
 */
package com.quabevel.pro.catalog.api.event;

import com.quabevel.pro.event.api.Event;

import lombok.Value;

/** A folder was renamed or retyped. */
@Value
public class CatalogFolderUpdateEvent implements Event {
    String entityId;
    String triggeredByUserId;
}
