/*
 * Polymorphic JSON type for code resources: Jackson writes and reads a "type" property, and its
 * value "script" selects ScriptResourceRepresentation when reading.
 */
package com.quabevel.pro.dbbrowser.api.representations;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A resource holding code, named by scheme (for example "inmemory" or "catalog") and id.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(@JsonSubTypes.Type(value = ScriptResourceRepresentation.class, name = "script"))
public interface ResourceRepresentation {

    String scheme();

    String id();
}
