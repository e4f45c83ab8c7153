/*
 * Declares lookups of the current user's object-store connections by id or name, a connection test
 * that can merge a form with stored settings, and recording of a test's outcome.
 */
package com.quabevel.pro.objectstore.connectioninfo.api;

import com.quabevel.pro.externalfs.api.representations.ConnectionTestResultRepresentation;

import java.util.Optional;

import javax.annotation.Nullable;

/**
 * The current user's object-store connections, with their settings in full.
 */
public interface ObjectStoreConnectionClientService {

    /**
     * The user's connection, or a template shared with the user.
     *
     * @throws IllegalArgumentException when there is none with the id
     */
    ObjectStoreConnectionInfoRepresentation obtainExistingConnection(String id);

    /**
     * Empty when the user has no own connection with the id; unlike obtainExistingConnection,
     * templates are not searched.
     */
    Optional<ObjectStoreConnectionInfoRepresentation> obtainConnection(String id);

    Optional<ObjectStoreConnectionInfoRepresentation> obtainConnectionByName(String name);

    /**
     * Tests the settings; properties the form leaves out are taken from the stored connection.
     */
    ConnectionTestResultRepresentation testConnection(ObjectStoreConnectionInfoRepresentation connectionInfo,
                                                      @Nullable ObjectStoreConnectionInfoRepresentation existingConnectionInfo);

    /**
     * Stores the validity flag for the connection's id.
     */
    void markConnectionValidity(ObjectStoreConnectionInfoRepresentation connectionInfo, boolean isValid);
}
