/*
 * Immutable event that carries the context of a removed template connection, with the same shape
 * as the user-connection deletion event.
 */
package com.quabevel.pro.connectioninfo.api.event;

import com.quabevel.pro.event.api.Event;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionContext;

import lombok.Value;

/**
 * An administrator removed a template connection.
 */
@Value
public class TemplateInfoDeletedEvent implements Event {
    ConnectionContext context;
}
