/*
 * Creates a database connection for the current user and returns it mapped back to a
 * representation. It refuses consumer users, forces the connection type, normalizes properties and
 * maps the input to a domain entity under a fresh id. It then stamps creation audit data, checks
 * the name and stores the entity. A color event is published only when the new entity has a
 * connection color. Validation runs after the audit stamp because the duplicate-name check scopes
 * names by the creator.
 */
package com.quabevel.pro.connectioninfo.core.service;

import com.quabevel.pro.common.connectioninfo.api.enums.ConnectionType;
import com.quabevel.pro.common.connectioninfo.core.Messages;
import com.quabevel.pro.common.connectioninfo.core.util.ConnectionInfoUtil;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.connectioninfo.core.model.ConnectionInfoRepository;
import com.quabevel.pro.connectioninfo.core.model.DatabaseConnectionInfo;
import com.quabevel.pro.connectioninfo.core.service.mapper.DatabaseConnectionInfoMapper;
import com.quabevel.pro.connectioninfo.core.util.DatabaseConnectionInfoUtil;
import com.quabevel.pro.connectioninfo.infrastructure.events.ConnectionColorSetEvent;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;
import com.quabevel.pro.validation.Validations;

import jakarta.inject.Inject;

import java.util.Objects;

public class CreateConnectionOperation {
    private final ConnectionInfoRepository connectionInfoRepository;
    private final DatabaseConnectionInfoMapper databaseConnectionInfoMapper;
    private final UserClientService userService;
    private final EventPublisher events;


    @Inject
    public CreateConnectionOperation(ConnectionInfoRepository connectionInfoRepository,
                                     DatabaseConnectionInfoMapper databaseConnectionInfoMapper,
                                     UserClientService userService, EventPublisher events) {
        this.connectionInfoRepository = connectionInfoRepository;
        this.databaseConnectionInfoMapper = databaseConnectionInfoMapper;
        this.userService = userService;
        this.events = events;
    }

    public DatabaseConnectionInfoRepresentation createConnection(DatabaseConnectionInfoRepresentation connectionInfo) {
        // Consumers are refused before any mapping or storage, so nothing is persisted for them.
        if (userService.isCurrentUserConsumer()) {
            throw new OperationNotAllowedException("Operation is not allowed");
        }

        ConnectionInfoUtil.enforceConnectionType(connectionInfo, ConnectionType.CONNECTION);
        DatabaseConnectionInfoUtil.normalizeProperties(connectionInfo);

        // The id comes from getNewId on the incoming representation, not from the repository.
        final DatabaseConnectionInfo newInfo =
            databaseConnectionInfoMapper.map(connectionInfo.getNewId(), connectionInfo);

        ConnectionInfoUtil.setAuditInfoForCreatedConnection(newInfo, userService.existingCurrentUserId());

        // A failure here throws before addConnection, so a blank or duplicate name never reaches
        // the repository.
        validateConnectionName(newInfo);

        connectionInfoRepository.addConnection(newInfo);

        if (Objects.nonNull(newInfo.getConnectionColor())) {
            sendConnectionColorSetEvent(newInfo.getPlatform());
        }

        return databaseConnectionInfoMapper.map(newInfo);
    }

    void validateConnectionName(DatabaseConnectionInfo info) {
        // A blank name fails first. Otherwise the name must not already exist for the same
        // creator, and the entity's own id is also passed to the existence check.
        final String nonEmptyName = Validations.checkNonBlank(info.getName(), "Connection Name must not be empty");
        Validations.check(
            n -> !connectionInfoRepository.connectionExistsWithName(info.getId(), n, info.getCreatedBy()),
            nonEmptyName,
            Messages.connectionAlreadyExists(info.getName()));
    }

    /**
     * The event carries the current user id and the connection's platform, not the color itself.
     */
    void sendConnectionColorSetEvent(String platform) {
        events.publish(new ConnectionColorSetEvent(userService.existingCurrentUserId(), platform));
    }
}
