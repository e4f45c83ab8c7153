/*
 * Runs a connection test for a database connection definition. It normalizes the submitted
 * properties, looks up the platform, and restores secure fields from a stored copy when one is
 * given. It then builds a platform instance from the resulting parameters and opens a data
 * provider with it. Success and failure each publish a ConnectionTestEvent for the current user
 * and driver, and only the success event carries the provider's product. The two static helpers
 * are steps that tryConnect chains in order, and the order matters because the parameters are read
 * from connectionInfo only after its secure fields are restored.
 */
package com.quabevel.pro.connectioninfo.core.service;

import com.quabevel.pro.common.connectioninfo.api.ConnectionInfoRepresentation;
import com.quabevel.pro.common.connectioninfo.api.ConnectionInfoSecurityUtils;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.connectioninfo.api.event.ConnectionTestEvent;
import com.quabevel.pro.connectioninfo.core.util.DatabaseConnectionInfoUtil;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.platform.api.PlatformRegistry;
import com.quabevel.pro.platform.commonapi.CommonPlatformInstance;
import com.quabevel.pro.platform.commonapi.PlatformInfo;
import com.quabevel.pro.platform.commonapi.connection.BaseConnectionParameters;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameterMode;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.quabevel.pro.platform.commonapi.query.execution.DataProviderCreationOptions;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.util.Optional;

import javax.annotation.Nullable;

import lombok.SneakyThrows;

public class TestConnectionOperation {

    private final PlatformRegistry platformRegistry;
    private final EventPublisher events;
    private final UserClientService userService;

    @Inject
    public TestConnectionOperation(PlatformRegistry platformRegistry, EventPublisher events,
                                   UserClientService userService) {
        this.platformRegistry = platformRegistry;
        this.events = events;
        this.userService = userService;
    }

    @SneakyThrows
    public boolean tryConnect(DatabaseConnectionInfoRepresentation connectionInfo,
                              @Nullable DatabaseConnectionInfoRepresentation existingConnectionInfo) {
        DatabaseConnectionInfoUtil.normalizeProperties(connectionInfo);
        PlatformInfo platformInfo = platformRegistry.getExistingById(connectionInfo.getPlatform());
        addBackSecureFields(connectionInfo, existingConnectionInfo, platformInfo);
        // The instance id is the existing connection's id when an existing copy is given and its
        // id is non-null; otherwise it is connectionInfo's new id.
        CommonPlatformInstance platformInstance = platformInfo.createPlatformInstance(
                Optional.ofNullable(existingConnectionInfo).map(ConnectionInfoRepresentation::getId)
                        .orElseGet(connectionInfo::getNewId),
                toConnectionParameters(connectionInfo, ConnectionParameterMode.DEFAULT));

        // The catch also covers exceptions thrown while closing the provider, because
        // try-with-resources closes it before the catch runs. Each caught exception publishes the
        // event without a product and is then rethrown unchanged.
        try (DataProvider provider = platformInstance.createDataProvider(null,
                DataProviderCreationOptions.TRY_CONNECT_WITH_RUNNING_SCRIPT)) {
            events.publish(new ConnectionTestEvent(connectionInfo.getDriverId(),
                    userService.existingCurrentUserId(), provider.getProduct()));
            return true;
        } catch (Exception e) {
            events.publish(new ConnectionTestEvent(connectionInfo.getDriverId(),
                    userService.existingCurrentUserId()));
            throw e;
        }
    }

    /**
     * Does nothing when no stored copy is given, as for a connection not yet saved. Otherwise it
     * hands both copies and the platform's security parameters to ConnectionInfoSecurityUtils,
     * which works on connectionInfo in place.
     */
    static void addBackSecureFields(DatabaseConnectionInfoRepresentation connectionInfo,
                                    @Nullable DatabaseConnectionInfoRepresentation existingConnectionInfo,
                                    PlatformInfo platformInfo) {
        if (existingConnectionInfo == null) {
            return;
        }

        ConnectionInfoSecurityUtils.addBackSecureFields(connectionInfo, existingConnectionInfo,
                platformInfo.getSecurityParameters());
    }


    /**
     * Copies the name, driver id, connection properties, advanced properties and script into
     * BaseConnectionParameters with the given mode; tryConnect passes DEFAULT.
     */
    static ConnectionParameters toConnectionParameters(DatabaseConnectionInfoRepresentation representation,
                                                       ConnectionParameterMode mode) {
        return new BaseConnectionParameters(representation.getName(), representation.getDriverId(),
                representation.getConnectionProperties(), representation.getAdvancedConnectionProperties(),
                representation.getScript(), mode);
    }
}
