/*
 * Adapts the connection-info client service for the database browser. Each lookup delegates to the
 * injected service and turns each returned representation into a DatabaseConnectionModel. Both
 * lookups run under @Transactional. An empty result from the delegate stays empty, as an empty
 * list or an empty Optional.
 */
package com.quabevel.pro.dbbrowser.infrastructure.service;

import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoClientService;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.dbbrowser.core.model.DatabaseConnectionModel;
import com.quabevel.pro.dbbrowser.core.service.DatabaseConnectionClientService;
import com.quabevel.pro.tx.Transactional;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Optional;

public class DatabaseConnectionClientServiceImpl implements DatabaseConnectionClientService {
    private final DatabaseConnectionInfoClientService connectionInfoClientService;

    @Inject
    public DatabaseConnectionClientServiceImpl(DatabaseConnectionInfoClientService connectionInfoClientService) {
        this.connectionInfoClientService = connectionInfoClientService;
    }

    @Override
    @Transactional
    public Collection<DatabaseConnectionModel> getUserConnections() {
        // Stream.toList gives an unmodifiable list, so callers cannot add to or remove from the
        // result.
        return connectionInfoClientService.getUserConnections()
            .stream()
            .map(DatabaseConnectionClientServiceImpl::map)
            .toList();
    }

    @Override
    @Transactional
    public Optional<DatabaseConnectionModel> getByName(String name) {
        return connectionInfoClientService.getByName(name).map(DatabaseConnectionClientServiceImpl::map);
    }

    /**
     * Copies only the id, platform and connection properties, so any other field of the
     * representation is dropped from the model.
     */
    private static DatabaseConnectionModel map(DatabaseConnectionInfoRepresentation info) {
        return new DatabaseConnectionModel(info.getId(), info.getPlatform(), info.getConnectionProperties());
    }
}
