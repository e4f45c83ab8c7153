/*
 * Manages a user's object store connections: it creates, updates, removes, lists and tests them,
 * and combines stored connections with template connections when templates apply. Lookups go
 * through the connection client service first and then fall back to the template client service.
 * Writes go through the repository and then notify the tracking service. Results returned to
 * clients pass through the external file system client's secured-info filter. Test and
 * storage-listing outcomes are written back as a validity flag on the stored connection or
 * template. Several public @Transactional methods have private or unannotated counterparts that do
 * the same work for callers already inside a transaction.
 */
package com.quabevel.pro.objectstore.connectioninfo.core.service;

import com.quabevel.pro.cloudproviderauth.api.UserAccountTokenService;
import com.quabevel.pro.common.connectioninfo.api.ConnectionInfoRepresentation;
import com.quabevel.pro.common.connectioninfo.api.ConnectionStringsRepresentation;
import com.quabevel.pro.common.connectioninfo.api.enums.ConnectionType;
import com.quabevel.pro.common.connectioninfo.core.Messages;
import com.quabevel.pro.common.connectioninfo.core.util.ConnectionInfoUtil;
import com.quabevel.pro.externalfs.api.Context;
import com.quabevel.pro.externalfs.api.representations.ConnectionTestResultRepresentation;
import com.quabevel.pro.externalfs.api.representations.StorageInfoRepresentation;
import com.quabevel.pro.externalfs.api.representations.StorageRepresentation;
import com.quabevel.pro.logging.api.Loggable;
import com.quabevel.pro.objectstore.connectioninfo.api.ObjectStoreConnectionClientService;
import com.quabevel.pro.objectstore.connectioninfo.api.ObjectStoreConnectionInfoApplicationService;
import com.quabevel.pro.objectstore.connectioninfo.api.ObjectStoreConnectionInfoRepresentation;
import com.quabevel.pro.objectstore.connectioninfo.api.ObjectStoreTemplateClientService;
import com.quabevel.pro.objectstore.connectioninfo.api.StorageInfoWithIdRepresentation;
import com.quabevel.pro.objectstore.connectioninfo.api.exception.ListStorageException;
import com.quabevel.pro.objectstore.connectioninfo.core.jdbi.ObjectStoreConnectionInfoRepository;
import com.quabevel.pro.objectstore.connectioninfo.core.mapper.ObjectStoreConnectionInfoMapper;
import com.quabevel.pro.objectstore.connectioninfo.core.model.ObjectStoreConnectionInfo;
import com.quabevel.pro.template.api.service.TemplateService;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.RequiresPermissions;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.group.GroupService;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;
import com.quabevel.pro.validation.Validations;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectStoreConnectionInfoApplicationServiceImpl
        implements ObjectStoreConnectionInfoApplicationService {
    /**
     * Used only by removeUserAssets to log the user whose connections are being removed.
     */
    private static final Logger log = LoggerFactory.getLogger(ObjectStoreConnectionInfoApplicationServiceImpl.class);

    private final ObjectStoreConnectionInfoRepository objectStoreConnectionInfoRepository;
    private final UserClientService userService;
    /**
     * Converts in both directions between the stored ObjectStoreConnectionInfo model and its
     * representation; each conversion builds a new object that later steps change.
     */
    private final ObjectStoreConnectionInfoMapper mapper;
    /**
     * Serves several roles: it filters secured values out of results, lists storages, fetches
     * metadata, builds contexts and is told about deletions.
     */
    private final ExternalFileSystemClient externalFileSystemClient;
    private final ObjectStoreConnectionTrackingService trackingService;
    private final UserAccountTokenService userAccountTokenService;
    private final GroupService groupService;
    private final TemplateService templateService;
    private final ObjectStoreConnectionClientService connectionClientService;
    private final ObjectStoreTemplateClientService templateClientService;

    @Inject
    public ObjectStoreConnectionInfoApplicationServiceImpl(final ObjectStoreConnectionInfoRepository objectStoreConnectionInfoRepository,
                                                           final UserClientService userService,
                                                           final ObjectStoreConnectionInfoMapper mapper,
                                                           final ExternalFileSystemClient externalFileSystemClient,
                                                           final ObjectStoreConnectionTrackingService trackingService,
                                                           final UserAccountTokenService userAccountTokenService,
                                                           GroupService groupService,
                                                           TemplateService templateService,
                                                           ObjectStoreConnectionClientService connectionClientService,
                                                           ObjectStoreTemplateClientService templateClientService) {
        this.objectStoreConnectionInfoRepository = objectStoreConnectionInfoRepository;
        this.userService = userService;
        this.mapper = mapper;
        this.externalFileSystemClient = externalFileSystemClient;
        this.trackingService = trackingService;
        this.userAccountTokenService = userAccountTokenService;
        this.groupService = groupService;
        this.templateService = templateService;
        this.connectionClientService = connectionClientService;
        this.templateClientService = templateClientService;
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Loggable(info = "Get user object store connection list ")
    public Collection<ObjectStoreConnectionInfoRepresentation> getUserConnections() {
        // The caller's own id scopes both the stored connections and the template connections
        // returned.
        final String userId = getCurrentUserId();
        // The secured values (such as the secret key) never go back to the client.
        return listConnectionsAndTemplates(userId).stream().map(externalFileSystemClient::filterSecuredInfo).toList();
    }

    @Override
    public Collection<ObjectStoreConnectionInfoRepresentation> getPureConnections(final String userId) {
        return objectStoreConnectionInfoRepository.findAllByUserId(userId).stream()
                .map(mapper::map)
                .sorted(Comparator.comparing(ConnectionInfoRepresentation::getName, String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Transactional
    public ObjectStoreConnectionInfoRepresentation getExistingById(final String id) {
        return connectionClientService.obtainExistingConnection(id);
    }

    @Override
    public ObjectStoreConnectionInfoRepresentation getExistingByIdInsideTransactional(final String id) {
        return connectionClientService.obtainExistingConnection(id);
    }

    @Override
    public Optional<ObjectStoreConnectionInfoRepresentation> getById(final String id) {
        // The template lookup runs only when no connection matches the id, so a connection always
        // wins over a template with the same id.
        return connectionClientService.obtainConnection(id)
                .or(() -> templateClientService.obtainTemplateIfTemplatesAreAvailableToCurrentUser(id));
    }

    @Override
    @Transactional
    public Optional<ObjectStoreConnectionInfoRepresentation> getByName(final String name) {
        return connectionClientService.obtainConnectionByName(name);
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Transactional
    @Loggable(info = "Create object store connection")
    public ObjectStoreConnectionInfoRepresentation createConnection(final ObjectStoreConnectionInfoRepresentation connectionInfo) {
        // The type is enforced before mapping, so the stored model always has the CONNECTION type,
        // whatever the client sent.
        ConnectionInfoUtil.enforceConnectionType(connectionInfo, ConnectionType.CONNECTION);
        ConnectionInfoUtil.normalizeConnectionProperties(connectionInfo);
        final ObjectStoreConnectionInfo newInfo = mapper.map(connectionInfo.getNewId(), connectionInfo);
        final String currentUserId = getCurrentUserId();
        // Audit info must be set before validateConnectionName, because the duplicate-name lookup
        // uses the new record's createdBy.
        ConnectionInfoUtil.setAuditInfoForCreatedConnection(newInfo, currentUserId);
        validateConnectionName(newInfo);
        objectStoreConnectionInfoRepository.addConnection(newInfo);
        // Tracking is notified only after addConnection returns, so a failed insert records no
        // event.
        trackingService.connectionAdded(newInfo.getId(), newInfo.getPlatform());
        return externalFileSystemClient.filterSecuredInfo(mapper.map(newInfo));
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Transactional
    @Loggable(info = "Update object store connection")
    public ObjectStoreConnectionInfoRepresentation updateConnection(final ObjectStoreConnectionInfoRepresentation connectionInfo) {
        ConnectionInfoUtil.normalizeConnectionProperties(connectionInfo);
        // Properties are normalized before the branch, so both the connection path and the
        // template path receive normalized properties.
        return externalFileSystemClient.filterSecuredInfo(connectionInfo.getType() == ConnectionType.CONNECTION ?
                updatePureConnection(connectionInfo) : templateClientService.updateTemplateConnection(connectionInfo));
    }

    private ObjectStoreConnectionInfoRepresentation updatePureConnection(ObjectStoreConnectionInfoRepresentation connectionInfo) {
        // Throws IllegalArgumentException when the id is unknown, before anything is mapped or
        // written.
        ObjectStoreConnectionInfo existingInfo = mapper.map(getExistingByIdNonTransactional(connectionInfo.getId()));
        ObjectStoreConnectionInfo newInfo = mapper.map(connectionInfo);
        String currentUserId = getCurrentUserId();
        // The new record keeps the original creator and creation time and takes the current user
        // as the updater.
        ConnectionInfoUtil.setAuditInfoForUpdatedConnection(newInfo, currentUserId, existingInfo.getCreatedBy(), existingInfo.getCreatedAt());
        validateConnectionName(newInfo);
        // The new record's shouldResetConnectionValid decides whether its validity flag is reset;
        // the reset happens after validation and before the properties are merged and saved.
        if (newInfo.shouldResetConnectionValid()) {
            newInfo.connectionValidReset();
        }
        // Called with the existing record, the new record and the new record's updated-property
        // set; the new record is what gets persisted and returned.
        ConnectionInfoUtil.updateConnectionInfoProperties(existingInfo, newInfo, newInfo.getUpdatedProperties());
        objectStoreConnectionInfoRepository.updateConnection(newInfo);
        return mapper.map(newInfo);
    }

    @Override
    public boolean canView(final String id) {
        // True whenever getById finds a connection or a template for the id; no other access check
        // is made here.
        return getById(id).isPresent();
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Transactional
    @Loggable(info = "Remove object store connection")
    public boolean removeConnection(final String id) {
        // An unknown id throws IllegalArgumentException here, so the repository is never asked to
        // remove a missing record.
        final ObjectStoreConnectionInfoRepresentation existingConnection = getExistingByIdNonTransactional(id);
        final boolean isDeleted = objectStoreConnectionInfoRepository.removeConnection(existingConnection.getId());
        // Side effects run only when the repository reports a removal. Tracking uses the looked-up
        // record's id and platform, while the token service and the file system client receive the
        // id as requested.
        if (isDeleted) {
            trackingService.connectionRemoved(existingConnection.getId(), existingConnection.getPlatform());
            userAccountTokenService.onConnectionDeleted(id);
            externalFileSystemClient.onConnectionDeleted(id);
        }
        return isDeleted;
    }

    @Override
    @Loggable(info = "Test object store connection for parameters")
    public boolean testConnection(final ObjectStoreConnectionInfoRepresentation connectionInfo) {
        return testConnectionResult(connectionInfo).isSuccess();
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Loggable(info = "Test object store connection for parameters")
    public ConnectionTestResultRepresentation testConnectionResult(final ObjectStoreConnectionInfoRepresentation connectionInfo) {
        // Null when no connection or template has this id; the client service then receives no
        // stored record to test against.
        ObjectStoreConnectionInfoRepresentation existingConnectionInfo = getByIdTransactional(connectionInfo.getId()).orElse(null);
        final ConnectionTestResultRepresentation testResult = connectionClientService.testConnection(connectionInfo, existingConnectionInfo);
        recordTestResult(connectionInfo, testResult);
        return testResult;
    }

    @Transactional
    public Optional<ObjectStoreConnectionInfoRepresentation> getByIdTransactional(final String id) {
        return getById(id);
    }

    @Override
    public boolean tryConnect(final ObjectStoreConnectionInfoRepresentation connectionInfo,
                              final ObjectStoreConnectionInfoRepresentation existingConnectionInfo,
                              final Supplier<ObjectStoreConnectionInfoRepresentation> existingInfoSupplier) {
        // Records the result through the private helper, so the writes join whatever transaction
        // the caller already holds.
        final ConnectionTestResultRepresentation testResult = connectionClientService.testConnection(connectionInfo, existingConnectionInfo);
        recordTestResultInsideTransactional(connectionInfo, testResult);
        return testResult.isSuccess();
    }

    @Transactional
    public void recordTestResult(final ObjectStoreConnectionInfoRepresentation connectionInfo,
                                 final ConnectionTestResultRepresentation testResult) {
        recordTestResultInsideTransactional(connectionInfo, testResult);
    }

    private void recordTestResultInsideTransactional(final ObjectStoreConnectionInfoRepresentation connectionInfo,
                                                     final ConnectionTestResultRepresentation testResult) {
        // A connection that has not been saved has no id, so testing it records nothing and only
        // the result is returned.
        if (connectionInfo.getId() == null) {
            return;
        }

        // The validity flag is set on the stored connection or template before the success or
        // failure event is tracked; a failure event also carries the test's reason.
        markConnectionInsideTransactional(connectionInfo.getId(), testResult.isSuccess());
        if (testResult.isSuccess()) {
            trackingService.connectionTestSucceeded(connectionInfo.getId(), connectionInfo.getPlatform());
        } else {
            trackingService.connectionTestFailed(connectionInfo.getId(), connectionInfo.getPlatform(), testResult.getReason());
        }
    }

    @Override
    public ConnectionStringsRepresentation getConnectionStrings(final ObjectStoreConnectionInfoRepresentation connectionInfo,
                                                                final boolean includeSensitiveData) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConnectionStringsRepresentation getConnectionStrings(final ObjectStoreConnectionInfoRepresentation connectionInfo,
                                                                @Nullable final ObjectStoreConnectionInfoRepresentation existingConnectionInfo,
                                                                final boolean includeSensitiveData) {
        throw new UnsupportedOperationException();
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Transactional
    public ObjectStoreConnectionInfoRepresentation getExistingConnectionInfoUpdatedWithConnectionInfo(final ObjectStoreConnectionInfoRepresentation connectionInfo) {
        ConnectionInfoUtil.normalizeConnectionProperties(connectionInfo);
        final ObjectStoreConnectionInfo info = mapper.map(connectionInfo);
        // Null when the id matches no connection or template, which is the case for a connection
        // not yet saved.
        final ObjectStoreConnectionInfoRepresentation existingConnectionInfo = getById(connectionInfo.getId()).orElse(null);
        final ObjectStoreConnectionInfo existingInfo = mapper.map(existingConnectionInfo);
        ConnectionInfoUtil.updateConnectionInfoProperties(existingInfo, info, info.getUpdatedProperties());
        final ObjectStoreConnectionInfoRepresentation result = mapper.map(info);
        // With no stored record, the submitted new id is copied onto the result so the caller
        // keeps the identifier of the unsaved connection.
        if (existingInfo == null) {
            result.setNewId(connectionInfo.getNewId());
        }
        return result;
    }

    @Transactional
    public void markConnection(String connectionId, boolean isValid) {
        markConnectionInsideTransactional(connectionId, isValid);
    }

    private void markConnectionInsideTransactional(String connectionId, boolean isValid) {
        // The branch follows the type of the stored record, not of any representation the caller
        // holds, so templates are marked through the template service.
        ObjectStoreConnectionInfoRepresentation existingConnection = connectionClientService.obtainExistingConnection(connectionId);
        if (existingConnection.getType() == ConnectionType.CONNECTION) {
            connectionClientService.markConnectionValidity(existingConnection, isValid);
        } else {
            templateClientService.markTemplateConnectionValidity(existingConnection, isValid);
        }
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    public Map<String, Object> getMetadataDetails(final ObjectStoreConnectionInfoRepresentation info, final String commandKey) {
        // getIdOrNewId lets an unsaved connection request metadata under its new id.
        return externalFileSystemClient.getMetadataDetails(info.getPlatform(),
                ConnectionInfoRepresentation.getIdOrNewId(info), commandKey, info.getConnectionProperties());
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    public StorageInfoWithIdRepresentation listStorageInfo(final ObjectStoreConnectionInfoRepresentation connectionInfo) {
        // Passes no parent id on to the overload.
        return listStorageInfo(connectionInfo, null);
    }

    @Override
    public StorageInfoWithIdRepresentation listStorageInfo(final ObjectStoreConnectionInfoRepresentation connectionInfo, final String parentId) {
        try {
            final StorageInfoRepresentation storageInfo = externalFileSystemClient.listStorageInfo(connectionInfo.getPlatform(),
                    connectionInfo.getId(), connectionInfo.getConnectionProperties(), parentId);
            // Storages are sorted by name with String's natural, case-sensitive order, unlike the
            // case-insensitive connection lists; for example "b", "A", "a" become "A", "a", "b".
            final List<StorageRepresentation> sortedStorages = storageInfo.getStorages().stream()
                    .sorted(Comparator.comparing(StorageRepresentation::getName))
                    .toList();
            storageInfo.setStorages(sortedStorages);
            // The flag is written only when it changes: a successful listing marks a connection
            // flagged invalid as valid, and a failure below marks a valid one as invalid.
            if (!connectionInfo.isConnectionValid()) {
                markConnection(connectionInfo.getId(), true);
            }
            return new StorageInfoWithIdRepresentation(connectionInfo.getId(), storageInfo);
        } catch (Exception e) {
            if (connectionInfo.isConnectionValid()) {
                markConnection(connectionInfo.getId(), false);
            }
            throw ListStorageException.create(e);
        }
    }

    @Override
    public Context createCompleteContext(ObjectStoreConnectionInfoRepresentation connectionInfo) {
        // Uses the connection's saved id only; unlike getMetadataDetails, it does not fall back to
        // a new id.
        return externalFileSystemClient.createCompleteContext(connectionInfo.getPlatform(), connectionInfo.getId(),
                connectionInfo.getConnectionProperties());
    }

    @Override
    @Transactional
    public void removeUserAssets(final String userId) {
        log.info("[removeUserAssets] gets called with userId = '{}'.", userId);
        // Only repository connections are removed; template connections reached through groups are
        // left untouched.
        objectStoreConnectionInfoRepository.removeAllByUserId(userId);
    }

    @Transactional
    public List<ObjectStoreConnectionInfoRepresentation> listConnectionsAndTemplates(String userId) {
        // Stored connections come from connections(userId), a different repository query from the
        // findAllByUserId call used by getPureConnections.
        Stream<ObjectStoreConnectionInfoRepresentation> stream = objectStoreConnectionInfoRepository.connections(userId).stream()
                .map(mapper::map);
        // Template connections are added only when the template service reports them relevant, and
        // are looked up by the user id together with the user's group ids.
        if (templateService.areTemplateConnectionsRelevant()) {
            Stream<ObjectStoreConnectionInfoRepresentation> templateConnections = templateClientService
                    .templateConnections(userId, groupService.getUserGroupIds(userId)).stream();
            stream = Stream.concat(stream, templateConnections);
        }
        // The combined list is sorted by name regardless of case, so connections and templates
        // interleave; for example "beta", "Alpha", "alpha2" become "Alpha", "alpha2", "beta".
        // Secured values are not filtered here.
        return stream
                .sorted(Comparator.comparing(ConnectionInfoRepresentation::getName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    private String getCurrentUserId() {
        // Uses the user service's existing current user id; every audit field and user-scoped
        // listing in this class takes its user id from here.
        return userService.existingCurrentUserId();
    }

    private void validateConnectionName(ObjectStoreConnectionInfo newInfo) {
        // A blank name fails here with its own message before the repository is queried for
        // duplicates.
        String nonEmptyName = Validations.checkNonBlank(newInfo.getName(), "Connection Name must not be empty");
        // The duplicate lookup is keyed by the record's id, name and createdBy, which is why
        // callers must set audit info before validating.
        Validations.check(n -> !objectStoreConnectionInfoRepository.connectionExistsWithName(
                        newInfo.getId(), n, newInfo.getCreatedBy()), nonEmptyName,
                Messages.connectionAlreadyExists(newInfo.getName()));
    }

    private ObjectStoreConnectionInfoRepresentation getExistingByIdNonTransactional(final String id) {
        // Resolves through getById, so a template id also passes this check; a miss throws
        // IllegalArgumentException with the not-found message.
        return getById(id)
                .orElseThrow(() -> new IllegalArgumentException(Messages.connectionNotFound(id)));
    }
}
