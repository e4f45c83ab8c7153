/*
 * Lists the current user's database connections for the assistant. Each connection info from the
 * shared client service becomes a DatabaseConnectionModel that holds only id, name and platform.
 */
package com.quabevel.core.assistantai.infrastructure.service;

import com.quabevel.core.assistantai.core.DatabaseConnectionClientService;
import com.quabevel.core.assistantai.core.model.DatabaseConnectionModel;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoClientService;
import com.quabevel.pro.tx.Transactional;

import jakarta.inject.Inject;

import java.util.List;

public class DatabaseConnectionClientServiceImpl implements DatabaseConnectionClientService {

    private final DatabaseConnectionInfoClientService connectionInfoClientService;

    @Inject
    public DatabaseConnectionClientServiceImpl(DatabaseConnectionInfoClientService connectionInfoClientService) {
        this.connectionInfoClientService = connectionInfoClientService;
    }

    @Override
    @Transactional
    public List<DatabaseConnectionModel> getUserConnections() {
        // Runs inside a transaction per the annotation. Stream.toList returns an unmodifiable
        // list, so callers cannot add to it.
        return connectionInfoClientService.getUserConnections().stream()
                .map(c -> new DatabaseConnectionModel(c.getId(), c.getName(), c.getPlatform()))
                .toList();
    }
}
