/*
 * Immutable event that records the driver and the user of a failed connection-strings request,
 * with the same fields as the success event.
 */
package com.quabevel.pro.connectioninfo.api.event;

import com.quabevel.pro.event.api.Event;

import lombok.Value;

/**
 * Building the connection strings of a connection failed.
 */
@Value
public class ConnectionStringAcquireFailedEvent implements Event {
    String driverId;
    String userId;
}
