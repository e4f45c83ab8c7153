/*
 * Immutable event that carries the context of a removed user connection; Lombok's @Value makes the
 * field private and final.
 */
package com.quabevel.pro.connectioninfo.api.event;

import com.quabevel.pro.event.api.Event;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionContext;

import lombok.Value;

/**
 * A user removed their saved connection.
 */
@Value
public class ConnectionInfoDeletedEvent implements Event {
    ConnectionContext context;
}
