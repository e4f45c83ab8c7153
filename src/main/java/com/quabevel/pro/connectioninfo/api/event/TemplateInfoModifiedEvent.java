/*
 * Immutable event that names a changed template by id, with change details that listeners can use
 * to decide which cached state to drop.
 */
package com.quabevel.pro.connectioninfo.api.event;

import com.quabevel.pro.event.api.Event;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionChangeDetails;

import lombok.Value;

/**
 * A template connection changed; the details name the cached state that went stale.
 */
@Value
public class TemplateInfoModifiedEvent implements Event {
    String id;
    ConnectionChangeDetails changeDetails;
}
