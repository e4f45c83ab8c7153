/*
 * Resolves a connection id through the connection-info service and copies the result into the
 * browser's own model.
 */
package com.quabevel.pro.objectstore.browser.core;

import com.quabevel.pro.objectstore.browser.core.model.ObjectStoreConnectionModel;
import com.quabevel.pro.objectstore.connectioninfo.api.ObjectStoreConnectionInfoApplicationService;

import jakarta.inject.Inject;

/**
 * Finds the connections the current user may browse.
 */
public class ConnectionClientService {

    private final ObjectStoreConnectionInfoApplicationService connectionInfoService;

    @Inject
    public ConnectionClientService(ObjectStoreConnectionInfoApplicationService connectionInfoService) {
        this.connectionInfoService = connectionInfoService;
    }

    /**
     * @throws IllegalArgumentException when the user has no connection with the id
     */
    public ObjectStoreConnectionModel getExistingById(String connectionId) {
        var connection = connectionInfoService.getExistingById(connectionId);
        // Only id, platform and properties are kept; the mapper later turns the platform into a
        // FileSystemType and the properties into text.
        return new ObjectStoreConnectionModel(connection.getId(), connection.getPlatform(), connection.getConnectionProperties());
    }
}
