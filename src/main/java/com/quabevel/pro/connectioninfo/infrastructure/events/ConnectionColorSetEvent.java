/*
 * Lombok's @Value makes this an immutable event with getters, equals and an all-fields
 * constructor.
 */
package com.quabevel.pro.connectioninfo.infrastructure.events;

import com.quabevel.pro.event.api.Event;

import lombok.Value;

/**
 * A user gave a connection of the platform a colour, or changed it.
 */
@Value
public class ConnectionColorSetEvent implements Event {
    String userId;
    String platform;
}
