/*
 * Immutable event that records the driver and the user of a successful connection-strings request.
 */
package com.quabevel.pro.connectioninfo.api.event;

import com.quabevel.pro.event.api.Event;

import lombok.Value;

/**
 * A user copied the connection strings of a connection.
 */
@Value
public class ConnectionStringAcquireEvent implements Event {
    String driverId;
    String userId;
}
