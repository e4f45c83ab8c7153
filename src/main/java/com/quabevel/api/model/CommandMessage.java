/*
 * Immutable pair of a method name and its parameters, with Lombok getters and value equality.
 */
package com.quabevel.api.model;

import java.util.Map;

import lombok.Value;

/** A command for the client: sent as a JSON-RPC notification, each property a named parameter. */
@Value
public class CommandMessage {
    String methodName;
    Map<String, Object> properties;
}
