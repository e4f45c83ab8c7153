/*
 * Published after a folder is created, with its id and the creating user.
 */
package com.quabevel.pro.catalog.api.event;

import com.quabevel.pro.event.api.Event;

import lombok.Value;

/** A folder was created. */
@Value
public class CatalogFolderCreatedEvent implements Event {
    String entityId;
    String triggeredByUserId;
}
