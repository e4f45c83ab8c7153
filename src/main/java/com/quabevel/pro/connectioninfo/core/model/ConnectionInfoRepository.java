/*
 * Storage contract for users' own connections: lookups by owner, id, name or driver, plus add,
 * modify and remove operations.
 */
package com.quabevel.pro.connectioninfo.core.model;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * The users' own database connections; each belongs to its creator.
 */
public interface ConnectionInfoRepository {

    /**
     * All connections of one user.
     */
    List<DatabaseConnectionInfo> connections(String userId);

    Optional<DatabaseConnectionInfo> getConnectionById(String id);

    /**
     * The name is looked up only among the given user's connections.
     */
    Optional<DatabaseConnectionInfo> getConnectionByName(String name, String userId);

    /**
     * Returns ids only, for every connection that uses the driver.
     */
    List<String> connectionIdsForDriverId(String driverId);

    /** Whether the creator has another connection with the name. */
    boolean connectionExistsWithName(@Nullable String id, String name, String createdBy);

    void addConnection(DatabaseConnectionInfo connectionInfo);

    void modifyConnection(DatabaseConnectionInfo connectionInfo);

    void removeConnection(String id);

    /**
     * Deletes what is stored for the given user.
     */
    void removeUserAssets(String userId);
}
