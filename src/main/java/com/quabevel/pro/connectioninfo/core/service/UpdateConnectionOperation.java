/*
 * Updates a stored database connection, but only for the user who created it. updateConnection
 * loads the stored record through getExistingConnection, maps the incoming representation to a new
 * entity, and carries over the stored creator and creation time. It then restores secure fields,
 * validates the name with CreateConnectionOperation and saves the entity. After saving, it hands
 * the old and new entities to ModifiedConnectionProcessor and sends a color event if the color
 * changed. Finally it maps the saved entity back to a representation.
 */
package com.quabevel.pro.connectioninfo.core.service;

import com.quabevel.pro.common.connectioninfo.api.ConnectionInfoSecurityUtils;
import com.quabevel.pro.common.connectioninfo.core.Messages;
import com.quabevel.pro.common.connectioninfo.core.util.ConnectionInfoUtil;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.connectioninfo.core.model.ConnectionInfoRepository;
import com.quabevel.pro.connectioninfo.core.model.DatabaseConnectionInfo;
import com.quabevel.pro.connectioninfo.core.service.mapper.DatabaseConnectionInfoMapper;
import com.quabevel.pro.connectioninfo.infrastructure.events.DatabaseConnectionModificationType;
import com.quabevel.pro.connectioninfo.infrastructure.events.ModifiedConnectionProcessor;
import com.quabevel.pro.platform.api.PlatformRegistry;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Objects;

public class UpdateConnectionOperation {
    private final ConnectionInfoRepository connectionInfoRepository;
    private final DatabaseConnectionInfoMapper databaseConnectionInfoMapper;
    private final UserClientService userService;
    private final PlatformRegistry platformRegistry;
    private final ModifiedConnectionProcessor modifiedConnectionProcessor;
    private final CreateConnectionOperation createConnectionOperation;

    @Inject
    public UpdateConnectionOperation(ConnectionInfoRepository connectionInfoRepository,
                                     DatabaseConnectionInfoMapper databaseConnectionInfoMapper,
                                     UserClientService userService,
                                     PlatformRegistry platformRegistry,
                                     ModifiedConnectionProcessor modifiedConnectionProcessor,
                                     CreateConnectionOperation createConnectionOperation) {
        this.connectionInfoRepository = connectionInfoRepository;
        this.databaseConnectionInfoMapper = databaseConnectionInfoMapper;
        this.userService = userService;
        this.platformRegistry = platformRegistry;
        this.modifiedConnectionProcessor = modifiedConnectionProcessor;
        this.createConnectionOperation = createConnectionOperation;
    }


    public DatabaseConnectionInfoRepresentation updateConnection(DatabaseConnectionInfoRepresentation connectionInfo) {
        DatabaseConnectionInfo existingInfo = getExistingConnection(connectionInfo.getId());
        DatabaseConnectionInfo newInfo = databaseConnectionInfoMapper.map(connectionInfo);
        // Creator and creation time come from the stored record and not from the request, and they
        // are passed together with the current user's id.
        ConnectionInfoUtil.setAuditInfoForUpdatedConnection(newInfo, userService.existingCurrentUserId(),
                existingInfo.getCreatedBy(), existingInfo.getCreatedAt());

        // Unlike the test path, this overload also receives the request's updated-properties set,
        // together with the security parameters of the platform named in the request.
        ConnectionInfoSecurityUtils.addBackSecureFields(newInfo, existingInfo, connectionInfo.getUpdatedProperties(),
                platformRegistry.getExistingById(connectionInfo.getPlatform()).getSecurityParameters());

        // Validation and saving come after the secure-field restore, so the entity that is saved
        // already holds the restored fields. A failed name check ends the update before anything
        // is written.
        createConnectionOperation.validateConnectionName(newInfo);
        connectionInfoRepository.modifyConnection(newInfo);

        modifiedConnectionProcessor.processModifiedConnection(
                DatabaseConnectionModificationType.UPDATE_DATABASE_CONNECTION, existingInfo, newInfo, Map.of());
        // Objects.equals treats two null colors as equal, so an unchanged empty color sends no
        // event, while setting, changing or clearing a color does.
        if (!Objects.equals(existingInfo.getConnectionColor(), newInfo.getConnectionColor())) {
            createConnectionOperation.sendConnectionColorSetEvent(newInfo.getPlatform());
        }

        return databaseConnectionInfoMapper.map(newInfo);
    }

    /**
     * Every update passes through this check first. An unknown id raises IllegalArgumentException
     * with the not-found message. A record that exists but was created by another user raises
     * OperationNotAllowedException.
     */
    public DatabaseConnectionInfo getExistingConnection(String id) {
        DatabaseConnectionInfo info = connectionInfoRepository.getConnectionById(id)
                .orElseThrow(() -> new IllegalArgumentException(Messages.connectionNotFound(id)));

        if (!Objects.equals(userService.existingCurrentUserId(), info.getCreatedBy())) {
            throw new OperationNotAllowedException("Operation is not allowed");
        }
        return info;
    }
}
