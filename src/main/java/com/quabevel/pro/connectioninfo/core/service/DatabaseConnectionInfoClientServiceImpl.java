/*
 * Serves database connection lookups and listings for the current user. It merges the user's own
 * stored connections with template connections, but template connections are only included when
 * the template service reports them as relevant. Create, update and test are handed to injected
 * operation objects; update first forces the CONNECTION type and normalizes properties. Lookups by
 * id or name try the stored connection first, which must have been created by the current user or
 * an OperationNotAllowedException is thrown, and only fall back to a template connection reachable
 * through the user's id or group ids. Consumer users only ever see "SemanticLayer" template
 * connections, except through the environment getters, which skip that filter.
 */
package com.quabevel.pro.connectioninfo.core.service;

import com.quabevel.pro.common.connectioninfo.api.ConnectionInfoRepresentation;
import com.quabevel.pro.common.connectioninfo.api.enums.ConnectionType;
import com.quabevel.pro.common.connectioninfo.core.util.ConnectionInfoUtil;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoClientService;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.connectioninfo.core.model.ConnectionInfoRepository;
import com.quabevel.pro.connectioninfo.core.model.DatabaseConnectionInfo;
import com.quabevel.pro.connectioninfo.core.model.TemplateDatabaseConnectionInfo;
import com.quabevel.pro.connectioninfo.core.service.mapper.DatabaseConnectionInfoMapper;
import com.quabevel.pro.connectioninfo.core.service.mapper.TemplateConnectionMapper;
import com.quabevel.pro.connectioninfo.core.util.DatabaseConnectionInfoUtil;
import com.quabevel.pro.template.api.service.TemplateService;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;
import com.quabevel.pro.user.api.group.GroupService;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DatabaseConnectionInfoClientServiceImpl implements DatabaseConnectionInfoClientService {

    /**
     * Platform id that makes a connection visible to consumer users; it is compared with equals,
     * so a null platform is never accessible.
     */
    private static final String SEMANTIC_LAYER_PLATFORM_ID = "SemanticLayer";

    /**
     * Ordering shared with the template service: name ignoring case, then type id, then id. For
     * example "alpha" and "Alpha" tie on name, so the type id and then the id decide their order.
     */
    public static final Comparator<DatabaseConnectionInfoRepresentation> CONNECTION_INFO_REPRESENTATION_COMPARATOR =
            Comparator.<DatabaseConnectionInfoRepresentation, String>comparing(ConnectionInfoRepresentation::getName, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(c -> c.getType().getId())
            .thenComparing(ConnectionInfoRepresentation::getId);

    private final DatabaseConnectionInfoMapper databaseConnectionInfoMapper;
    private final TemplateService templateService;
    private final TemplateConnectionMapper templateConnectionMapper;
    private final ConnectionInfoRepository connectionInfoRepository;
    private final UserClientService userService;
    private final TemplateDatabaseConnectionInfoRepository templateInfoRepository;
    private final GroupService groupService;

    private final CreateConnectionOperation createConnectionOperation;

    private final TestConnectionOperation testConnectionOperation;

    private final UpdateConnectionOperation updateConnectionOperation;

    @Inject
    public DatabaseConnectionInfoClientServiceImpl(DatabaseConnectionInfoMapper databaseConnectionInfoMapper,
                                                   TemplateService templateService,
                                                   TemplateConnectionMapper templateConnectionMapper,
                                                   ConnectionInfoRepository connectionInfoRepository,
                                                   UserClientService userService,
                                                   TemplateDatabaseConnectionInfoRepository templateInfoRepository,
                                                   GroupService groupService,
                                                   CreateConnectionOperation createConnectionOperation,
                                                   TestConnectionOperation testConnectionOperation,
                                                   UpdateConnectionOperation updateConnectionOperation) {
        this.databaseConnectionInfoMapper = databaseConnectionInfoMapper;
        this.templateService = templateService;
        this.templateConnectionMapper = templateConnectionMapper;
        this.connectionInfoRepository = connectionInfoRepository;
        this.userService = userService;
        this.templateInfoRepository = templateInfoRepository;
        this.groupService = groupService;
        this.createConnectionOperation = createConnectionOperation;
        this.testConnectionOperation = testConnectionOperation;
        this.updateConnectionOperation = updateConnectionOperation;
    }

    @Override
    public DatabaseConnectionInfoRepresentation createConnection(
            DatabaseConnectionInfoRepresentation connectionInfo) {
        // Unlike update, the representation is passed on without type enforcement or property
        // normalization here.
        return createConnectionOperation.createConnection(connectionInfo);
    }

    @Override
    public DatabaseConnectionInfoRepresentation updateConnection(
            DatabaseConnectionInfoRepresentation connectionInfo) {
        // Forcing the CONNECTION type before normalizing ensures the update operation never
        // receives a representation marked as another connection type.
        ConnectionInfoUtil.enforceConnectionType(connectionInfo, ConnectionType.CONNECTION);
        DatabaseConnectionInfoUtil.normalizeProperties(connectionInfo);
        return updateConnectionOperation.updateConnection(connectionInfo);
    }

    @Override
    public boolean testConnection(DatabaseConnectionInfoRepresentation connectionInfo) {
        // Passes the submitted connection together with the stored one. The stored one is null
        // when the id resolves to nothing or a consumer may not see it, while a stored connection
        // owned by another user throws instead.
        return testConnectionOperation.tryConnect(connectionInfo,
                obtainConnectionRepresentation(connectionInfo.getId()).orElse(null));
    }

    @Override
    public Collection<DatabaseConnectionInfoRepresentation> getUserConnections() {
        // Requires a current user id to exist and reuses the same listing, including its consumer
        // branch.
        return listConnectionsAndTemplates(userService.existingCurrentUserId());
    }

    @Override
    public Optional<DatabaseConnectionInfoRepresentation> obtainConnectionRepresentation(String id) {
        // Same resolution as the environment variant, plus the consumer filter: for a consumer, a
        // non-SemanticLayer match becomes empty.
        return resolveById(id).filter(this::isAccessibleToCurrentUser);
    }

    @Override
    public Optional<DatabaseConnectionInfoRepresentation> getEnvironmentConnectionById(String id) {
        // Skips only the consumer platform filter; the ownership check on stored connections still
        // applies.
        return resolveById(id);
    }

    /**
     * The stored connection wins. The template lookup runs lazily, and only when nothing was
     * stored under the id and templates are relevant. For example, an id stored by another user
     * throws before any template fallback is tried.
     */
    private Optional<DatabaseConnectionInfoRepresentation> resolveById(String id) {
        return getPureConnectionById(id).map(databaseConnectionInfoMapper::map)
                .or(() -> templateService.areTemplateConnectionsRelevant()
                        ? getTemplateConnectionById(id).map(templateConnectionMapper::mapTemplateConnectionToRepresentation)
                        : Optional.empty());
    }

    @Override
    public List<DatabaseConnectionInfoRepresentation> listConnectionsAndTemplates(String userId) {
        // Consumers get only template connections; their own repository connections are never
        // listed.
        if (userService.isCurrentUserConsumer()) {
            return listSemanticLayerTemplateConnectionsForConsumer(userId);
        }
        // Own connections are mapped first; when relevant, templates are appended and the combined
        // stream is sorted, so both kinds interleave by the shared comparator.
        Stream<DatabaseConnectionInfoRepresentation> stream = connectionInfoRepository
                .connections(userId).stream()
                .map(databaseConnectionInfoMapper::map);
        if (templateService.areTemplateConnectionsRelevant()) {
            Stream<DatabaseConnectionInfoRepresentation> templateConnections = templateInfoRepository
                    .templateConnections(userId, groupService.getUserGroupIds(userId))
                    .stream()
                    .map(templateConnectionMapper::mapTemplateConnectionToRepresentation);
            stream = Stream.concat(stream, templateConnections);
        }
        return stream.sorted(CONNECTION_INFO_REPRESENTATION_COMPARATOR).collect(Collectors.toList());
    }

    private List<DatabaseConnectionInfoRepresentation> listSemanticLayerTemplateConnectionsForConsumer(
            final String userId) {
        // With templates irrelevant a consumer has nothing visible, so an immutable empty list is
        // returned.
        if (!templateService.areTemplateConnectionsRelevant()) {
            return List.of();
        }

        // Templates visible to the user directly or through group membership are filtered to the
        // SemanticLayer platform before mapping.
        return templateInfoRepository.templateConnections(userId, groupService.getUserGroupIds(userId))
                .stream()
                .filter(t -> isConsumerAccessible(t.getPlatform()))
                .map(templateConnectionMapper::mapTemplateConnectionToRepresentation)
                .sorted(CONNECTION_INFO_REPRESENTATION_COMPARATOR)
                .collect(Collectors.toList());
    }

    @Override
    public Optional<DatabaseConnectionInfoRepresentation> getByName(String name) {
        // Name-based counterpart of obtainConnectionRepresentation, with the same consumer filter.
        return resolveByName(name).filter(this::isAccessibleToCurrentUser);
    }

    @Override
    public Optional<DatabaseConnectionInfoRepresentation> getEnvironmentConnectionByName(String name) {
        return resolveByName(name);
    }

    private Optional<DatabaseConnectionInfoRepresentation> resolveByName(String name) {
        // Same precedence as resolveById: the user's stored connection by name first, then a
        // template by name when templates are relevant.
        return getPureConnectionByName(name).map(databaseConnectionInfoMapper::map)
                .or(() -> templateService.areTemplateConnectionsRelevant()
                        ? getTemplateConnectionByName(name).map(templateConnectionMapper::mapTemplateConnectionToRepresentation)
                        : Optional.empty());
    }

    private static boolean isConsumerAccessible(final String platformId) {
        return SEMANTIC_LAYER_PLATFORM_ID.equals(platformId);
    }

    private boolean isAccessibleToCurrentUser(final DatabaseConnectionInfoRepresentation connection) {
        // Non-consumers pass every connection; consumers pass only SemanticLayer ones.
        return !userService.isCurrentUserConsumer() || isConsumerAccessible(connection.getPlatform());
    }

    private Optional<DatabaseConnectionInfo> getPureConnectionByName(String name) {
        // The name lookup is scoped by the current user id, and the creator is still verified
        // afterwards.
        Optional<DatabaseConnectionInfo> info = connectionInfoRepository.getConnectionByName(name, userService.existingCurrentUserId());
        info.ifPresent(connectionInfo -> verifyUserPermissionOnConnection(connectionInfo.getCreatedBy()));
        return info;
    }

    private Optional<TemplateDatabaseConnectionInfo> getTemplateConnectionByName(String name) {
        // Throws through the template service if template connections are not relevant, guarding
        // direct use of this helper.
        templateService.verifyTemplateConnectionsAreRelevant();
        String currentUserId = userService.existingCurrentUserId();
        return templateInfoRepository.getTemplateConnectionByName(name, currentUserId,
                groupService.getUserGroupIds(currentUserId));
    }

    private void verifyUserPermissionOnConnection(String userId) {
        // Objects.equals means a null creator only matches a null current id; any mismatch throws
        // rather than hiding the connection.
        if (!Objects.equals(userService.existingCurrentUserId(), userId)) {
            throw new OperationNotAllowedException("Operation is not allowed");
        }
    }

    private Optional<DatabaseConnectionInfo> getPureConnectionById(String id) {
        // The id lookup is not scoped by user, so this creator check is what stops another user's
        // connection from being returned; it throws rather than yielding empty.
        Optional<DatabaseConnectionInfo> info = connectionInfoRepository.getConnectionById(id);
        info.ifPresent(connectionInfo -> verifyUserPermissionOnConnection(connectionInfo.getCreatedBy()));
        return info;
    }

    private Optional<TemplateDatabaseConnectionInfo> getTemplateConnectionById(String id) {
        // Same guard and user/group scoping as the name variant.
        templateService.verifyTemplateConnectionsAreRelevant();
        String currentUserId = userService.existingCurrentUserId();
        return templateInfoRepository.getTemplateConnectionById(id, currentUserId,
                groupService.getUserGroupIds(currentUserId));
    }
}
