/*
 * Serves the current user's connections from the repository, converting records with the mapper,
 * and falls back to templates through the template client service when the user has no own
 * connection with an id. Connection tests merge form properties over stored ones and run through
 * ExternalFileSystemClient; the service holds only its injected collaborators.
 */
package com.quabevel.pro.objectstore.connectioninfo.core.service;

import com.quabevel.pro.common.connectioninfo.core.Messages;
import com.quabevel.pro.externalfs.api.representations.ConnectionTestResultRepresentation;
import com.quabevel.pro.objectstore.connectioninfo.api.ObjectStoreConnectionClientService;
import com.quabevel.pro.objectstore.connectioninfo.api.ObjectStoreConnectionInfoRepresentation;
import com.quabevel.pro.objectstore.connectioninfo.api.ObjectStoreTemplateClientService;
import com.quabevel.pro.objectstore.connectioninfo.core.jdbi.ObjectStoreConnectionInfoRepository;
import com.quabevel.pro.objectstore.connectioninfo.core.mapper.ObjectStoreConnectionInfoMapper;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.util.LinkedHashMap;
import java.util.Optional;

import javax.annotation.Nullable;

public class ObjectStoreConnectionClientServiceImpl implements ObjectStoreConnectionClientService {

    private final ObjectStoreConnectionInfoRepository repository;
    private final ObjectStoreConnectionInfoMapper mapper;
    private final ObjectStoreTemplateClientService templateClientService;
    private final ExternalFileSystemClient externalFileSystemClient;
    private final UserClientService userClientService;

    @Inject
    public ObjectStoreConnectionClientServiceImpl(ObjectStoreConnectionInfoRepository repository,
                                                  ObjectStoreConnectionInfoMapper mapper,
                                                  ObjectStoreTemplateClientService templateClientService,
                                                  ExternalFileSystemClient externalFileSystemClient,
                                                  UserClientService userClientService) {
        this.repository = repository;
        this.mapper = mapper;
        this.templateClientService = templateClientService;
        this.externalFileSystemClient = externalFileSystemClient;
        this.userClientService = userClientService;
    }

    @Override
    public ObjectStoreConnectionInfoRepresentation obtainExistingConnection(String id) {
        // The user's own connection wins over a template with the same id; when neither exists,
        // IllegalArgumentException carries the shared connection-not-found message.
        return obtainConnection(id)
                .or(() -> templateClientService.obtainTemplateIfTemplatesAreAvailableToCurrentUser(id))
                .orElseThrow(() -> new IllegalArgumentException(Messages.connectionNotFound(id)));
    }

    @Override
    public Optional<ObjectStoreConnectionInfoRepresentation> obtainConnection(String id) {
        // The repository lookup is keyed by both the id and the current user's id.
        return repository.findConnection(id, userClientService.existingCurrentUserId()).map(mapper::map);
    }

    @Override
    public Optional<ObjectStoreConnectionInfoRepresentation> obtainConnectionByName(String name) {
        return repository.findConnectionByName(name, userClientService.existingCurrentUserId()).map(mapper::map);
    }

    @Override
    public ConnectionTestResultRepresentation testConnection(ObjectStoreConnectionInfoRepresentation connectionInfo,
                                                             @Nullable ObjectStoreConnectionInfoRepresentation existingConnectionInfo) {
        // A new map, so neither representation's properties are changed.
        var properties = new LinkedHashMap<String, Object>();
        if (existingConnectionInfo != null) {
            // Stored values go in first so that form values can override them.
            properties.putAll(existingConnectionInfo.getConnectionProperties());
        }
        connectionInfo.getConnectionProperties().forEach((key, value) -> {
            // A null form value counts as left out and keeps the stored value; stored {a: 1, b: 2}
            // with form {a: 3, b: null} gives {a: 3, b: 2}.
            if (value != null) {
                properties.put(key, value);
            }
        });
        // When the form has no id yet, getNewId supplies the id for the test context.
        return externalFileSystemClient.tryConnect(connectionInfo.getPlatform(),
                connectionInfo.getId() != null ? connectionInfo.getId() : connectionInfo.getNewId(), properties);
    }

    @Override
    public void markConnectionValidity(ObjectStoreConnectionInfoRepresentation connectionInfo, boolean isValid) {
        // Only the representation's id reaches the repository.
        repository.markConnectionValidity(connectionInfo.getId(), isValid);
    }
}
