/*
 * Carries a connection between clients and services. A connection not yet saved gets a random id
 * the first time one is asked for, and that id stays fixed for this object.
 */
package com.quabevel.pro.common.connectioninfo.api;

import com.quabevel.pro.common.connectioninfo.api.enums.ConnectionType;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A stored connection (database or object store) as clients see it. Secured properties are left out when it is
 * sent; {@code updatedProperties} names the properties a request changed.
 */
@Data
@NoArgsConstructor
public class ConnectionInfoRepresentation {
    private String id;
    @Nullable
    private String newId;
    private String name;
    private String platform;
    private ConnectionType type;
    /**
     * Starts as an empty map, so a fresh object has properties to add to; the generated setter can
     * still replace it, even with null.
     */
    private LinkedHashMap<String, Object> connectionProperties = new LinkedHashMap<>();
    @Nullable
    private Set<String> updatedProperties;
    private boolean connectionValid;
    private String createdBy;
    private Instant createdAt;
    private String updatedBy;
    private Instant updatedAt;
    private Integer version;

    /**
     * The id a connection that is not saved yet gets; it is chosen once, so a test and the save that follows use
     * the same id.
     */
    public String getNewId() {
        if (newId == null) {
            newId = UUID.randomUUID().toString();
        }
        return newId;
    }

    /** The stored id, or for a connection not saved yet the id it will get. */
    public static String getIdOrNewId(ConnectionInfoRepresentation connectionInfo) {
        // Calling this on an unsaved connection fixes its new id as a side effect, so later calls
        // return the same value.
        return connectionInfo.getId() != null ? connectionInfo.getId() : connectionInfo.getNewId();
    }
}
