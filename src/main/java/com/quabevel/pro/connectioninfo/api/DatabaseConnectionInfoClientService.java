/*
 * Declares the database-specific connection client on top of the generic connection info client.
 * It adds listing, create, update and test operations. Its default methods chain the lookups: the
 * id lookup goes through obtainConnectionRepresentation, and the name lookup goes through the
 * inherited getByName.
 */
package com.quabevel.pro.connectioninfo.api;

import com.quabevel.pro.common.connectioninfo.api.ConnectionInfoClientService;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface DatabaseConnectionInfoClientService
        extends ConnectionInfoClientService<DatabaseConnectionInfoRepresentation> {
    Collection<DatabaseConnectionInfoRepresentation> getUserConnections();

    DatabaseConnectionInfoRepresentation createConnection(DatabaseConnectionInfoRepresentation connectionInfo);

    DatabaseConnectionInfoRepresentation updateConnection(DatabaseConnectionInfoRepresentation connectionInfo);

    boolean testConnection(DatabaseConnectionInfoRepresentation connectionInfo);

    /**
     * Returns an immutable empty list and ignores userId unless an implementation overrides it.
     */
    default List<DatabaseConnectionInfoRepresentation> listConnectionsAndTemplates(String userId) {
        return List.of();
    }

    default Optional<DatabaseConnectionInfoRepresentation> obtainConnectionRepresentation(String id) {
        return Optional.empty();
    }

    default Optional<DatabaseConnectionInfoRepresentation> getEnvironmentConnectionByName(String name) {
        return getByName(name);
    }

    /**
     * Yields empty by default because obtainConnectionRepresentation does, so overriding that one
     * method also enables this lookup.
     */
    default Optional<DatabaseConnectionInfoRepresentation> getEnvironmentConnectionById(String id) {
        return obtainConnectionRepresentation(id);
    }
}
