/*
 * Serves database connection requests for plain connections and for template connections. Reads,
 * plus create, test and update of plain connections, are handed to the client service and the
 * operation objects. This class itself handles template updates, removal, connection-string
 * generation and pool clearing. A template update never edits the template: it writes a per-user
 * record (color, and when the template does not share sensitive data, the user's own sensitive
 * values) through the template repository. It then reloads the template and passes the old and new
 * versions to the modified-connection processor. Ownership checks compare the current user id with
 * the creator of a plain connection.
 */
package com.quabevel.pro.connectioninfo.core.service;

import com.quabevel.pro.common.connectioninfo.api.ConnectionInfoSecurityUtils;
import com.quabevel.pro.common.connectioninfo.api.ConnectionStringsRepresentation;
import com.quabevel.pro.common.connectioninfo.api.enums.ConnectionType;
import com.quabevel.pro.common.connectioninfo.core.Messages;
import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.common.utils.InstantUtil;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoApplicationService;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoClientService;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.connectioninfo.api.event.ConnectionInfoDeletedEvent;
import com.quabevel.pro.connectioninfo.api.event.ConnectionStringAcquireEvent;
import com.quabevel.pro.connectioninfo.api.event.ConnectionStringAcquireFailedEvent;
import com.quabevel.pro.connectioninfo.core.model.ConnectionInfoRepository;
import com.quabevel.pro.connectioninfo.core.model.DatabaseConnectionInfo;
import com.quabevel.pro.connectioninfo.core.model.TemplateDatabaseConnectionInfo;
import com.quabevel.pro.connectioninfo.core.service.mapper.DatabaseConnectionInfoMapper;
import com.quabevel.pro.connectioninfo.core.service.mapper.TemplateConnectionMapper;
import com.quabevel.pro.connectioninfo.core.util.DatabaseConnectionInfoUtil;
import com.quabevel.pro.connectioninfo.core.util.DatabaseConnectionVerificator;
import com.quabevel.pro.connectioninfo.infrastructure.events.DatabaseConnectionModificationType;
import com.quabevel.pro.connectioninfo.infrastructure.events.ModifiedConnectionProcessor;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.logging.api.Loggable;
import com.quabevel.pro.platform.api.PlatformRegistry;
import com.quabevel.pro.platform.commonapi.CommonPlatformInstance;
import com.quabevel.pro.platform.commonapi.PlatformInfo;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameterMode;
import com.quabevel.pro.platform.commonapi.connection.SecurityParameters;
import com.quabevel.pro.platform.commonapi.connection.driver.DriverRemovalFromCacheHandler;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverManager;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionContext;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionStrings;
import com.quabevel.pro.platform.commonapi.connection.info.ProviderConnectionDriverVersion;
import com.quabevel.pro.platform.commonapi.connection.pool.DataSourcePoolStorage;
import com.quabevel.pro.template.api.model.TemplateUserData;
import com.quabevel.pro.template.api.service.TemplateService;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.RequiresPermissions;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;
import com.quabevel.pro.user.api.group.GroupService;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;

import jakarta.inject.Inject;

import java.sql.Driver;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Also implements DriverRemovalFromCacheHandler, so a driver removal clears the pooled data
 * sources of every stored connection that uses that driver.
 */
public class DatabaseConnectionInfoApplicationServiceImpl implements DatabaseConnectionInfoApplicationService, DriverRemovalFromCacheHandler {

    private static final Logger log = LoggerFactory.getLogger(DatabaseConnectionInfoApplicationServiceImpl.class);
    /**
     * Key under which a user's chosen color is stored in per-user template data. It is also read
     * back from the previous record to decide whether a color event is sent.
     */
    public static final String TEMPLATE_USER_CONNECTION_COLOR_PROPERTY = "templateUserConnectionColor";
    private final ConnectionInfoRepository connectionInfoRepository;
    private final DatabaseConnectionInfoMapper databaseConnectionInfoMapper;
    private final PlatformRegistry platformRegistry;
    private final GroupService groupService;
    private final EventPublisher events;
    private final UserClientService userService;
    private final TemplateConnectionMapper templateConnectionMapper;
    private final IdGenerator idGenerator;
    private final ModifiedConnectionProcessor modifiedConnectionProcessor;
    private final DataSourcePoolStorage dataSourcePoolStorage;
    /**
     * Holds template connections visible to a user and the per-user records keyed by template id
     * and user id.
     */
    private final TemplateDatabaseConnectionInfoRepository templateInfoRepository;
    private final TemplateService templateService;
    private final PlatformDriverManager driverManager;
    private final DatabaseConnectionInfoClientService clientService;
    private final CreateConnectionOperation createConnectionOperation;
    private final TestConnectionOperation testConnectionOperation;
    private final UpdateConnectionOperation updateConnectionOperation;

    @Inject
    public DatabaseConnectionInfoApplicationServiceImpl(ConnectionInfoRepository connectionInfoRepository,
                                                        PlatformRegistry platformRegistry,
                                                        UserClientService userService,
                                                        GroupService groupService,
                                                        DatabaseConnectionInfoMapper databaseConnectionInfoMapper,
                                                        TemplateConnectionMapper templateConnectionMapper,
                                                        EventPublisher events,
                                                        IdGenerator idGenerator,
                                                        ModifiedConnectionProcessor modifiedConnectionProcessor,
                                                        DataSourcePoolStorage dataSourcePoolStorage,
                                                        TemplateDatabaseConnectionInfoRepository templateInfoRepository,
                                                        TemplateService templateService,
                                                        PlatformDriverManager driverManager,
                                                        DatabaseConnectionInfoClientService clientService,
                                                        CreateConnectionOperation createConnectionOperation,
                                                        TestConnectionOperation testConnectionOperation,
                                                        UpdateConnectionOperation updateConnectionOperation) {

        this.connectionInfoRepository = connectionInfoRepository;
        this.databaseConnectionInfoMapper = databaseConnectionInfoMapper;
        this.platformRegistry = platformRegistry;
        this.groupService = groupService;
        this.events = events;
        this.userService = userService;
        this.templateConnectionMapper = templateConnectionMapper;
        this.idGenerator = idGenerator;
        this.modifiedConnectionProcessor = modifiedConnectionProcessor;
        this.dataSourcePoolStorage = dataSourcePoolStorage;
        this.templateInfoRepository = templateInfoRepository;
        this.templateService = templateService;
        this.driverManager = driverManager;
        this.clientService = clientService;
        this.createConnectionOperation = createConnectionOperation;
        this.testConnectionOperation = testConnectionOperation;
        this.updateConnectionOperation = updateConnectionOperation;
    }

    /**
     * Transactional wrapper around the same lookup as getExistingByIdInsideTransactional. An id
     * the client service cannot resolve throws IllegalArgumentException with the not-found
     * message.
     */
    @Override
    @Transactional
    @Loggable(info = "Get connection by ID")
    public DatabaseConnectionInfoRepresentation getExistingById(String id) {
        return getExistingByIdInsideTransactional(id);
    }

    /**
     * Variant without its own transaction boundary, for callers already inside one. It uses the
     * same throw-on-absent lookup.
     */
    @Override
    public DatabaseConnectionInfoRepresentation getExistingByIdInsideTransactional(String id) {
        return obtainExistingConnectionRepresentation(id);
    }

    @Override
    @Transactional
    public Optional<DatabaseConnectionInfoRepresentation> getById(String id) {
        return clientService.obtainConnectionRepresentation(id);
    }

    @Override
    @Transactional
    public Optional<DatabaseConnectionInfoRepresentation> getByName(String name) {
        return clientService.getByName(name);
    }

    /**
     * Returns the current user's connections together with the templates visible to them, as
     * listed by the client service.
     */
    @Override
    @Loggable(info = "Get pure connection list")
    public Collection<DatabaseConnectionInfoRepresentation> getUserConnections() {
        return listConnectionsAndTemplates(getCurrentUserId());
    }

    /**
     * Returns only plain connections stored for the given user id, mapped and sorted by
     * listPureConnections.
     */
    @Override
    @Loggable(info = "Get connection list by user")
    public Collection<DatabaseConnectionInfoRepresentation> getPureConnections(String userId) {
        return listPureConnections(userId);
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Transactional
    @Loggable(info = "Create connection")
    public DatabaseConnectionInfoRepresentation createConnection(DatabaseConnectionInfoRepresentation connectionInfo) {
        return createConnectionOperation.createConnection(connectionInfo);
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Transactional
    @Loggable(info = "Update connection")
    public DatabaseConnectionInfoRepresentation updateConnection(DatabaseConnectionInfoRepresentation connectionInfo) {
        // Normalization runs before dispatch, so both branches see the same normalized properties.
        // Type CONNECTION goes to the update operation; every other type is treated as a template
        // update.
        DatabaseConnectionInfoUtil.normalizeProperties(connectionInfo);
        return connectionInfo.getType() == ConnectionType.CONNECTION ? updateConnectionOperation.updateConnection(connectionInfo) : updateTemplateConnection(connectionInfo);
    }

    @Override
    public boolean canView(final String id) {
        // True exactly when the client service resolves the id to a representation for the caller.
        return clientService.obtainConnectionRepresentation(id).isPresent();
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Transactional
    @Loggable(info = "Remove connection")
    public boolean removeConnection(String connectionId) {
        // The stored connection is loaded before deletion because the modified-connection
        // processor needs the old state. The lookup already rejects a connection created by
        // another user, and the next line repeats that creator check.
        DatabaseConnectionInfo oldConnectionInfo = getExistingPureConnection(connectionId);

        verifyUserPermissionOnConnection(oldConnectionInfo.getCreatedBy());

        connectionInfoRepository.removeConnection(connectionId);

        // Post-delete processing and the deletion event both use the current user id. The method
        // returns true or throws; it never returns false.
        modifiedConnectionProcessor.processDeletedConnection(oldConnectionInfo, getCurrentUserId());
        events.publish(new ConnectionInfoDeletedEvent(new ConnectionContext(getCurrentUserId(), connectionId)));

        return true;
    }

    @Override
    @Transactional
    @Loggable(info = "Test connection for parameters")
    public boolean testConnection(DatabaseConnectionInfoRepresentation connectionInfo) {
        // The stored version of the same id is passed alongside the edited one. When the id is
        // unknown or not visible to the caller, null is passed instead.
        return testConnectionOperation.tryConnect(
            connectionInfo,
            clientService.obtainConnectionRepresentation(connectionInfo.getId()).orElse(null));
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Transactional
    @Loggable(info = "Get connection strings for connection parameters")
    public ConnectionStringsRepresentation getConnectionStrings(DatabaseConnectionInfoRepresentation connectionInfo, boolean includeSensitiveData) {
        // Resolves the stored version by id, or null when none is found, and continues in the
        // three-argument overload.
        return getConnectionStrings(connectionInfo,
            clientService.obtainConnectionRepresentation(connectionInfo.getId()).orElse(null),
            includeSensitiveData);
    }

    @Transactional
    public List<DatabaseConnectionInfoRepresentation> listPureConnections(String userId) {
        // Repository entities are mapped to representations, then sorted with the comparator from
        // DatabaseConnectionInfoClientServiceImpl, so this list is ordered the same way as the
        // client service's lists.
        return connectionInfoRepository.connections(userId).stream()
            .map(databaseConnectionInfoMapper::map)
            .sorted(DatabaseConnectionInfoClientServiceImpl.CONNECTION_INFO_REPRESENTATION_COMPARATOR)
            .collect(Collectors.toList());
    }

    @Transactional
    public List<DatabaseConnectionInfoRepresentation> listConnectionsAndTemplates(String userId) {
        return clientService.listConnectionsAndTemplates(userId);
    }

    @Override
    @Transactional
    public void onDriverRemovedFromCache(final String driverId) {
        // Every connection bound to the removed driver has its pool cleared by connection id. A
        // driver with no connections does nothing.
        for (final String id : connectionInfoRepository.connectionIdsForDriverId(driverId)) {
            dataSourcePoolStorage.clear(id);
        }
    }

    @Override
    public boolean tryConnect(final DatabaseConnectionInfoRepresentation connectionInfo,
                              @Nullable final DatabaseConnectionInfoRepresentation existingConnectionInfo,
                              final Supplier<DatabaseConnectionInfoRepresentation> existingInfoSupplier) {
        // Delegates to the test operation with the explicitly passed existing representation.
        return testConnectionOperation.tryConnect(connectionInfo, existingConnectionInfo);
    }

    @Override
    public ConnectionStringsRepresentation getConnectionStrings(final DatabaseConnectionInfoRepresentation connectionInfo,
                                                                final DatabaseConnectionInfoRepresentation existingConnectionInfo,
                                                                boolean includeSensitiveData) {
        // Resolves platform metadata once; it provides the security parameters for both branches
        // below and creates the platform instance.
        PlatformInfo platformInfo = platformRegistry.getExistingById(connectionInfo.getPlatform());

        // Both branches modify the caller's connectionInfo in place, so its properties differ
        // after the call.
        if (includeSensitiveData) {
            // With sensitive data requested, secure fields missing from the request are filled in
            // from the stored version.
            TestConnectionOperation.addBackSecureFields(connectionInfo, existingConnectionInfo, platformInfo);
        } else {
            // Without sensitive data, secured or sensitive properties are removed from the
            // request. Fields the platform marks as unsecured-on-copy are then restored from the
            // stored version, if one exists.
            connectionInfo.setConnectionProperties(ConnectionInfoSecurityUtils.filterSecuredOrSensitiveInfo(connectionInfo.getConnectionProperties(),
                platformRegistry.getExistingById(connectionInfo.getPlatform()).getSecurityParameters()));
            addBackUnsecuredOnCopyingConnectionStringFields(connectionInfo, existingConnectionInfo, platformInfo);

        }

        // A throwaway platform instance with a freshly generated id is built from CLIPBOARD-mode
        // parameters of the possibly modified connectionInfo.
        CommonPlatformInstance platformInstance = platformInfo.createPlatformInstance(idGenerator.generate(), TestConnectionOperation.toConnectionParameters(connectionInfo, ConnectionParameterMode.CLIPBOARD));
        try {
            // A driver version is looked up only for a non-blank driver id. Because
            // getDriverVersion also yields null on lookup failure, both a blank id and a missing
            // driver produce strings built with a null version.
            ConnectionStrings connectionStrings = platformInstance.createConnectionInfo(null).getConnectionStrings(
                CommonStringUtils.isBlank(connectionInfo.getDriverId()) ? null : getDriverVersion(connectionInfo.getDriverId())
            );
            // Success is published with the driver id and the current user before the strings are
            // wrapped into the returned representation.
            events.publish(new ConnectionStringAcquireEvent(connectionInfo.getDriverId(), getCurrentUserId()));
            return new ConnectionStringsRepresentation(connectionStrings.getDescription(), connectionStrings.getStrings());
        } catch (Exception e) {
            events.publish(new ConnectionStringAcquireFailedEvent(connectionInfo.getDriverId(), getCurrentUserId()));
            throw e;
        }

    }

    /**
     * Reads major and minor versions from the driver registered under this id. A failed lookup is
     * logged and becomes null instead of failing the caller's request.
     */
    private ProviderConnectionDriverVersion getDriverVersion(final String driverId) {
        try {
            Driver driver = driverManager.getExistingDriverById(driverId);
            return new ProviderConnectionDriverVersion(driver.getMajorVersion(), driver.getMinorVersion());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * The template lookup throws when the template is not visible to the current user. A missing
     * per-user record becomes null, which later selects the insert path instead of the modify
     * path.
     */
    private DatabaseConnectionInfoRepresentation updateTemplateConnection(DatabaseConnectionInfoRepresentation connectionInfo) {
        TemplateDatabaseConnectionInfo existingTemplateConnection = getExistingTemplateConnection(connectionInfo.getId());
        TemplateUserData existingTemplateUserData = getTemplateUserData(connectionInfo.getId()).orElse(null);

        // When the template shares its sensitive data, the user may change only the color.
        // Otherwise the user may also supply their own sensitive values, which are stored per
        // user.
        if (existingTemplateConnection.isShareSensitiveData()) {
            modifyTemplateUserDataWithAllowedParameters(connectionInfo, existingTemplateConnection, existingTemplateUserData);
        } else {
            modifyTemplateUserDataWithAllowedAndSensitiveParameters(connectionInfo, existingTemplateConnection, existingTemplateUserData);
        }

        // The result comes from reloading the template after the per-user record is written, not
        // from the request object.
        return getDatabaseConnectionInfoRepresentation(connectionInfo.getId(), existingTemplateConnection);
    }

    private void modifyTemplateUserDataWithAllowedParameters(DatabaseConnectionInfoRepresentation connectionInfo, TemplateDatabaseConnectionInfo existingTemplateConnection, TemplateUserData existingTemplateUserData) {
        // The template's own secure values are merged into the request first, with an empty set of
        // updated-property names. The verification below then compares against the template's
        // values rather than blanks.
        connectionInfo.setConnectionProperties(ConnectionInfoSecurityUtils.addBackSecureFields(
                connectionInfo.getConnectionProperties(),
                existingTemplateConnection.getConnectionProperties(),
                Set.of(),
                getSecurityParameters(connectionInfo.getPlatform())));

        // Runs only after the merge above; reversing the order would compare the template against
        // a request lacking its secure fields.
        DatabaseConnectionVerificator.verifyOnlyAllowedParameterIsModified(connectionInfo, existingTemplateConnection);

        // The per-user record is built from this map alone, so in this branch it carries only the
        // color key.
        LinkedHashMap<String, Object> connectionProperties = new LinkedHashMap<>();
        connectionProperties.put(TEMPLATE_USER_CONNECTION_COLOR_PROPERTY, connectionInfo.getConnectionColor());

        modifyTemplateUserData(connectionInfo, getCurrentUserId(), connectionProperties, existingTemplateUserData);
    }

    private void modifyTemplateUserDataWithAllowedAndSensitiveParameters(DatabaseConnectionInfoRepresentation connectionInfo, TemplateDatabaseConnectionInfo existingTemplateConnection, TemplateUserData existingTemplateUserData) {
        SecurityParameters securityParameters = getSecurityParameters(connectionInfo.getPlatform());
        // Verification runs before anything is collected or written, so a rejected request leaves
        // the stored record untouched.
        DatabaseConnectionVerificator.verifyOnlySensitiveParametersAreModified(connectionInfo, existingTemplateConnection, securityParameters::isSecuredOrSensitive);
        // Holds the request's secured or sensitive values merged with those already stored for the
        // user; the color is added to the same map.
        LinkedHashMap<String, Object> connectionProperties = getConnectionPropertiesWithSensitiveParams(connectionInfo, securityParameters, existingTemplateUserData);
        connectionProperties.put(TEMPLATE_USER_CONNECTION_COLOR_PROPERTY, connectionInfo.getConnectionColor());

        modifyTemplateUserData(connectionInfo, getCurrentUserId(), connectionProperties, existingTemplateUserData);
    }

    private static LinkedHashMap<String, Object> getConnectionPropertiesWithSensitiveParams(DatabaseConnectionInfoRepresentation connectionInfo, SecurityParameters securityParameters, TemplateUserData existingTemplateUserData) {
        // Keeps only properties the platform marks as secured or sensitive. Every ordinary
        // property in the request is dropped from the stored record.
        LinkedHashMap<String, Object> sensitiveParameters = ConnectionInfoSecurityUtils.filterInfo(connectionInfo.getConnectionProperties(), securityParameters::isSecuredOrSensitive);
        // Without a previous record there is nothing to merge, and the filtered request values are
        // used as they are.
        if (Objects.nonNull(existingTemplateUserData)) {
            // Stored values are merged back, and the request's updated-property names are passed
            // so the utility can tell which fields the user changed.
            sensitiveParameters = ConnectionInfoSecurityUtils.addBackSecureFields(
                    sensitiveParameters,
                    existingTemplateUserData.getConnectionProperties(),
                    connectionInfo.getUpdatedProperties(),
                    securityParameters);
        }
        // The result is copied into a fresh map, so the color key later put into it does not alter
        // the map returned by the utility.
        return new LinkedHashMap<>(sensitiveParameters);
    }

    private DatabaseConnectionInfoRepresentation getDatabaseConnectionInfoRepresentation(String connectionInfoId, TemplateDatabaseConnectionInfo existingTemplateConnection) {
        // Reloaded after the per-user write so the new version reflects that write. The reload
        // goes through the relevance check and the visibility filter again.
        TemplateDatabaseConnectionInfo newTemplateConnection = getExistingTemplateConnection(connectionInfoId);
        DatabaseConnectionInfo existingConnectionInfo = templateConnectionMapper.mapTemplateConnectionToInfo(existingTemplateConnection);
        DatabaseConnectionInfo newConnectionInfo = templateConnectionMapper.mapTemplateConnectionToInfo(newTemplateConnection);

        // Old and new template states are both mapped to DatabaseConnectionInfo and processed as a
        // template-connection update with an empty extra map.
        modifiedConnectionProcessor.processModifiedConnection(
                DatabaseConnectionModificationType.UPDATE_DATABASE_TEMPLATE_CONNECTION,
                existingConnectionInfo, newConnectionInfo, Map.of());

        return templateConnectionMapper.mapTemplateConnectionToRepresentation(newTemplateConnection);
    }

    private void modifyTemplateUserData(DatabaseConnectionInfoRepresentation connectionInfo, String currentUserId, LinkedHashMap<String, Object> connectionProperties, TemplateUserData existingTemplateUserData) {
        // The fourth constructor argument gets the current instant only for a new record and the
        // fifth only for an existing one; the other stays null in each case.
        TemplateUserData newInfo = new TemplateUserData(connectionInfo.getId(), currentUserId, connectionProperties, Objects.isNull(existingTemplateUserData) ? InstantUtil.now() : null, Objects.nonNull(existingTemplateUserData) ? InstantUtil.now() : null);

        // An existing record is modified and raises a color event only when the color changed. A
        // first save adds the record and always sends the color event, even when the color is
        // null.
        if (Objects.nonNull(existingTemplateUserData)) {
            templateInfoRepository.modifyTemplateUserData(newInfo);
            sendTemplateConnectionColorSetEventIfNeeded(existingTemplateUserData, connectionInfo);
        } else {
            templateInfoRepository.addTemplateUserData(newInfo);
            createConnectionOperation.sendConnectionColorSetEvent(connectionInfo.getPlatform());
        }
    }

    private void sendTemplateConnectionColorSetEventIfNeeded(TemplateUserData templateUserData, DatabaseConnectionInfoRepresentation connectionInfo) {
        LinkedHashMap<String, Object> connectionProperties = templateUserData.getConnectionProperties();
        // No event when the previous record had no color key. That holds even if a color is now
        // being set for the first time.
        if (!connectionProperties.containsKey(TEMPLATE_USER_CONNECTION_COLOR_PROPERTY)) return;
        Object prevColor = connectionProperties.get(TEMPLATE_USER_CONNECTION_COLOR_PROPERTY);
        // Objects.equals makes null-to-null count as unchanged. With a previous value "a" and a
        // new value "b", one event is sent for the platform.
        if (!Objects.equals(prevColor, connectionInfo.getConnectionColor())) {
            createConnectionOperation.sendConnectionColorSetEvent(connectionInfo.getPlatform());
        }
    }

    private DatabaseConnectionInfoRepresentation obtainExistingConnectionRepresentation(String id) {
        // Resolves through the client service and turns absence into IllegalArgumentException with
        // the connection-not-found message.
        return clientService.obtainConnectionRepresentation(id).orElseThrow(() -> getConnectionNotFoundException(id));
    }

    private static IllegalArgumentException getConnectionNotFoundException(String id) {
        return new IllegalArgumentException(Messages.connectionNotFound(id));
    }

    private Optional<DatabaseConnectionInfo> getPureConnectionById(String id) {
        Optional<DatabaseConnectionInfo> info = connectionInfoRepository.getConnectionById(id);
        // The creator check runs only when the connection exists. An unknown id returns empty with
        // no check, and callers turn that into not-found.
        info.ifPresent(connectionInfo -> verifyUserPermissionOnConnection(connectionInfo.getCreatedBy()));
        return info;
    }

    private Optional<TemplateDatabaseConnectionInfo> getTemplateConnectionById(String id) {
        // The templates are checked before every lookup. The lookup is limited to the current user
        // and the ids of that user's groups.
        templateService.verifyTemplateConnectionsAreRelevant();
        String currentUserId = getCurrentUserId();
        return templateInfoRepository.getTemplateConnectionById(id, currentUserId, groupService.getUserGroupIds(currentUserId));
    }

    /**
     * Throws OperationNotAllowedException whenever the given creator id differs from the current
     * user's id. A null creator id also throws, since Objects.equals returns false against the
     * current id.
     */
    public void verifyUserPermissionOnConnection(String userId) {
        if (!Objects.equals(getCurrentUserId(), userId)) {
            throw new OperationNotAllowedException("Operation is not allowed");
        }
    }

    private String getCurrentUserId() {
        // Every ownership check and every per-user record in this class is keyed by this id.
        return userService.existingCurrentUserId();
    }

    /**
     * An unknown id throws IllegalArgumentException. A connection created by another user throws
     * OperationNotAllowedException from the lookup.
     */
    public DatabaseConnectionInfo getExistingPureConnection(String id) {
        return getPureConnectionById(id).orElseThrow(() -> getConnectionNotFoundException(id));
    }

    private static void addBackUnsecuredOnCopyingConnectionStringFields(final DatabaseConnectionInfoRepresentation connectionInfo,
                                                                        @Nullable final DatabaseConnectionInfoRepresentation existingConnectionInfo,
                                                                        final PlatformInfo platformInfo) {
        // With no stored version there is nothing to restore, and the filtered request is used as
        // is.
        if (existingConnectionInfo != null) {
            ConnectionInfoSecurityUtils.addBackUnsecuredOnCopyingConnectionStringFields(connectionInfo, existingConnectionInfo, platformInfo.getSecurityParameters());
        }
    }
    private TemplateDatabaseConnectionInfo getExistingTemplateConnection(String id) {
        // Uses the connectioninfo core Messages class, not the common one, for the
        // template-not-found text. It throws IllegalArgumentException as the plain-connection path
        // does.
        return getTemplateConnectionById(id).orElseThrow(() -> new IllegalArgumentException(com.quabevel.pro.connectioninfo.core.Messages.templateConnectionNotFound(id)));
    }

    private SecurityParameters getSecurityParameters(final String platform) {
        // Fetches the platform by id and returns its security parameters. Template updates use
        // them to decide which properties count as secured or sensitive.
        return platformRegistry.getExistingById(platform).getSecurityParameters();
    }

    private Optional<TemplateUserData> getTemplateUserData(String templateId) {
        // Per-user data is keyed by template id and the current user, so one user's color and
        // sensitive values are not visible to another.
        return templateInfoRepository.getTemplateUserData(templateId, getCurrentUserId());
    }

    @Override
    @Transactional
    @Loggable(info = "Remove user assets")
    public void removeUserAssets(final String userId) {
        // Removes stored assets for the given user id through the repository. No event is
        // published and no ownership check is made here.
        connectionInfoRepository.removeUserAssets(userId);
    }
}
