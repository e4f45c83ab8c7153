/*
 * Application service for connection templates: listing, create, update, remove, test and
 * connection-string retrieval. Most entry points are role-annotated, transactional and
 * additionally call templateService.verifyUserPermissionOnTemplates. Create and update map the
 * representation to a DatabaseConnectionTemplateInfo, fill audit fields, check the name, set the
 * version and persist; update also restores secure fields from the stored template and reports the
 * change through ModifiedConnectionProcessor and a TemplateInfoModifiedEvent. A
 * ConnectionColorSetEvent follows when a color is set or changed. As a driver-cache handler, it
 * clears pooled data sources of templates that use a removed driver.
 */
package com.quabevel.pro.connectioninfo.core.service;

import com.quabevel.pro.common.connectioninfo.api.ConnectionInfoSecurityUtils;
import com.quabevel.pro.common.connectioninfo.api.ConnectionStringsRepresentation;
import com.quabevel.pro.common.connectioninfo.api.enums.ConnectionType;
import com.quabevel.pro.common.connectioninfo.core.util.ConnectionInfoUtil;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoApplicationService;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;
import com.quabevel.pro.connectioninfo.api.TemplateInfoApplicationService;
import com.quabevel.pro.connectioninfo.api.TemplateInfoRepresentation;
import com.quabevel.pro.connectioninfo.api.event.TemplateInfoDeletedEvent;
import com.quabevel.pro.connectioninfo.api.event.TemplateInfoModifiedEvent;
import com.quabevel.pro.connectioninfo.core.Messages;
import com.quabevel.pro.connectioninfo.core.model.DatabaseConnectionTemplateInfo;
import com.quabevel.pro.connectioninfo.core.service.mapper.DatabaseConnectionInfoMapper;
import com.quabevel.pro.connectioninfo.core.service.mapper.TemplateConsumerMapper;
import com.quabevel.pro.connectioninfo.core.service.mapper.TemplateInfoMapper;
import com.quabevel.pro.connectioninfo.core.util.DatabaseConnectionInfoUtil;
import com.quabevel.pro.connectioninfo.infrastructure.events.ConnectionColorSetEvent;
import com.quabevel.pro.connectioninfo.infrastructure.events.DatabaseConnectionModificationType;
import com.quabevel.pro.connectioninfo.infrastructure.events.ModifiedConnectionProcessor;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.logging.api.Loggable;
import com.quabevel.pro.platform.api.PlatformRegistry;
import com.quabevel.pro.platform.commonapi.connection.SecurityParameters;
import com.quabevel.pro.platform.commonapi.connection.driver.DriverRemovalFromCacheHandler;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionChangeDetails;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionContext;
import com.quabevel.pro.platform.commonapi.connection.pool.DataSourcePoolStorage;
import com.quabevel.pro.template.api.model.TemplateConsumer;
import com.quabevel.pro.template.api.representation.TemplateConsumerRepresentation;
import com.quabevel.pro.template.api.service.TemplateService;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.RequiresPermissions;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.group.MemberType;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;
import com.quabevel.pro.validation.Validations;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class TemplateInfoApplicationServiceImpl implements TemplateInfoApplicationService,
        DriverRemovalFromCacheHandler {

    /**
     * Used only by testTemplate and getTemplateConnectionStrings, so testing and connection
     * strings share logic with plain connections.
     */
    private final DatabaseConnectionInfoApplicationService databaseConnectionInfoApplicationService;
    /**
     * Computes change details for modified templates, handles deleted templates and expands
     * consumers into user ids.
     */
    private final ModifiedConnectionProcessor modifiedConnectionProcessor;
    private final PlatformRegistry platformRegistry;
    private final TemplateDatabaseConnectionInfoRepository templateInfoRepository;
    private final TemplateInfoMapper templateInfoMapper;
    private final TemplateConsumerMapper templateConsumerMapper;
    private final UserClientService userService;

    private final EventPublisher events;
    private final TemplateService templateService;

    private final DatabaseConnectionInfoMapper databaseConnectionInfoMapper;
    private final DataSourcePoolStorage dataSourcePoolStorage;

    @Inject
    public TemplateInfoApplicationServiceImpl(DatabaseConnectionInfoApplicationService databaseConnectionInfoApplicationService,
                                              ModifiedConnectionProcessor modifiedConnectionProcessor,
                                              TemplateDatabaseConnectionInfoRepository templateInfoRepository,
                                              PlatformRegistry platformRegistry,
                                              UserClientService userService,
                                              TemplateInfoMapper templateInfoMapper,
                                              TemplateConsumerMapper templateConsumerMapper,
                                              EventPublisher events,
                                              DatabaseConnectionInfoMapper databaseConnectionInfoMapper,
                                              DataSourcePoolStorage dataSourcePoolStorage,
                                              TemplateService templateService) {

        this.databaseConnectionInfoApplicationService = databaseConnectionInfoApplicationService;
        this.modifiedConnectionProcessor = modifiedConnectionProcessor;
        this.platformRegistry = platformRegistry;
        this.templateInfoRepository = templateInfoRepository;
        this.templateInfoMapper = templateInfoMapper;
        this.templateConsumerMapper = templateConsumerMapper;
        this.userService = userService;
        this.events = events;
        this.databaseConnectionInfoMapper = databaseConnectionInfoMapper;
        this.dataSourcePoolStorage = dataSourcePoolStorage;
        this.templateService = templateService;
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Transactional
    @Loggable(info = "Get template list")
    public Collection<TemplateInfoRepresentation> getTemplates() {
        // The explicit permission check runs besides the role annotation. Sorting with the client
        // service's comparator keeps template lists in the same order as connection lists.
        templateService.verifyUserPermissionOnTemplates();
        return templateInfoRepository.getTemplates()
                .stream()
                .map(templateInfoMapper::map)
                .sorted(DatabaseConnectionInfoClientServiceImpl.CONNECTION_INFO_REPRESENTATION_COMPARATOR)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional
    public Optional<DatabaseConnectionInfoRepresentation> getTemplateById(String id) {
        // Carries no role annotation, but getTemplate still performs the template permission
        // check.
        return obtainTemplateRepresentation(id);
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Transactional
    @Loggable(info = "Create template")
    public TemplateInfoRepresentation createTemplate(final TemplateInfoRepresentation templateInfo) {
        templateService.verifyUserPermissionOnTemplates();

        // The type is forced to TEMPLATE and properties are normalized before mapping, so the
        // persisted entity reflects the normalized values.
        ConnectionInfoUtil.enforceConnectionType(templateInfo, ConnectionType.TEMPLATE);
        DatabaseConnectionInfoUtil.normalizeProperties(templateInfo);

        // The id comes from getNewId of the representation, not from getId.
        DatabaseConnectionTemplateInfo newInfo = templateInfoMapper.map(templateInfo.getNewId(), templateInfo);
        ConnectionInfoUtil.setAuditInfoForCreatedConnection(newInfo, getCurrentUserId());
        // Name validation runs after mapping and audit setup, and before anything is written, so a
        // blank or duplicate name aborts with nothing stored.
        validateTemplateName(newInfo);
        // New templates always start at CREATED_VERSION, whatever version the caller sent.
        newInfo.setVersion(DatabaseConnectionTemplateInfo.CREATED_VERSION);
        templateInfoRepository.addTemplate(newInfo);

        // A color event is sent only when the new template actually has a color.
        if (Objects.nonNull(newInfo.getConnectionColor())) {
            sendConnectionColorSetEvent(newInfo.getPlatform());
        }
        return templateInfoMapper.map(newInfo);
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Transactional
    @Loggable(info = "Update template")
    public TemplateInfoRepresentation updateTemplate(final TemplateInfoRepresentation templateInfo) {
        templateService.verifyUserPermissionOnTemplates();

        // Unlike create, the connection type is not enforced here; properties are only normalized.
        DatabaseConnectionInfoUtil.normalizeProperties(templateInfo);

        // Fails with IllegalArgumentException before any mapping if the id is unknown. The stored
        // record supplies the creator, creation time and secure values.
        DatabaseConnectionTemplateInfo existingInfo = getExistingTemplate(templateInfo.getId());
        DatabaseConnectionTemplateInfo newInfo = templateInfoMapper.map(templateInfo);

        // Keeps the original creator and creation time and records the current user as updater.
        ConnectionInfoUtil.setAuditInfoForUpdatedConnection(newInfo, getCurrentUserId(), existingInfo.getCreatedBy(),
                existingInfo.getCreatedAt());

        // Secure fields not listed in updatedProperties are copied back from the stored template.
        // The platform's security parameters decide which fields count, so the platform must be
        // registered.
        ConnectionInfoSecurityUtils.addBackSecureFields(newInfo, existingInfo, templateInfo.getUpdatedProperties(),
                getSecurityParameters(templateInfo.getPlatform()));
        validateTemplateName(newInfo);
        // The version is the submitted one plus one; for example, a submitted version 3 is stored
        // as 4.
        newInfo.setVersion(newInfo.getVersion() + 1);
        templateInfoRepository.modifyTemplate(newInfo);

        // No group members were removed by a plain update, so an empty map is passed.
        notifyTemplateModified(DatabaseConnectionModificationType.UPDATE_DATABASE_TEMPLATE,
                existingInfo, newInfo, Map.of());

        // Objects.equals also fires when a color is added or removed, for example null to a value.
        if (!Objects.equals(existingInfo.getConnectionColor(), newInfo.getConnectionColor())) {
            sendConnectionColorSetEvent(newInfo.getPlatform());
        }

        return templateInfoMapper.map(newInfo);
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Transactional
    @Loggable(info = "Remove template")
    public boolean removeTemplate(String connectionId, Integer version) {
        templateService.verifyUserPermissionOnTemplates();

        // Loaded before deletion so the processor receives the old state; an unknown id throws
        // before anything is removed.
        DatabaseConnectionTemplateInfo oldTemplateInfo = getExistingTemplate(connectionId);

        // Order: remove, let the processor handle the deleted template, then publish the deletion
        // event. The method returns true on every normal path, and failures surface as exceptions.
        templateInfoRepository.removeTemplate(connectionId, version);
        modifiedConnectionProcessor.processDeletedTemplate(oldTemplateInfo, getCurrentUserId());
        events.publish(new TemplateInfoDeletedEvent(new ConnectionContext(getCurrentUserId(), connectionId)));
        return true;
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Transactional
    @Loggable(info = "Test template for parameters")
    public boolean testTemplate(DatabaseConnectionInfoRepresentation connectionInfo) {
        // Passes the submitted parameters, the stored template (or null) and a supplier. The
        // supplier reloads the template and maps it through the connection mapper only when
        // invoked, throwing if the template is missing.
        return databaseConnectionInfoApplicationService.tryConnect(connectionInfo,
                obtainTemplateRepresentation(connectionInfo.getId()).orElse(null),
                () -> databaseConnectionInfoMapper.map(getExistingTemplate(connectionInfo.getId())));
    }

    @Override
    @RequiresPermissions(roles = {UserRoleRepresentation.ADMIN, UserRoleRepresentation.USER})
    @Transactional
    @Loggable(info = "Get connection strings for template parameters")
    public ConnectionStringsRepresentation getTemplateConnectionStrings(DatabaseConnectionInfoRepresentation connectionInfo, boolean includeSensitiveData) {
        // The stored template, or null, is passed along, and the caller's includeSensitiveData
        // flag is forwarded unchanged.
        return databaseConnectionInfoApplicationService.getConnectionStrings(connectionInfo,
                obtainTemplateRepresentation(connectionInfo.getId()).orElse(null), includeSensitiveData);
    }

    public DatabaseConnectionTemplateInfo getExistingTemplate(String id) {
        // Goes through getTemplate, so the permission check applies before the lookup.
        return getTemplate(id).orElseThrow(() -> new IllegalArgumentException(Messages.templateNotFound(id)));
    }

    private String getCurrentUserId() {
        return userService.existingCurrentUserId();
    }

    public SecurityParameters getSecurityParameters(String platform) {
        // getExistingById implies the platform id must be registered in the registry.
        return platformRegistry.getExistingById(platform).getSecurityParameters();
    }

    @Override
    @Transactional
    public Map<String, List<TemplateConsumerRepresentation>> getTemplateWithGroupConsumers(String groupId) {
        // Groups the group's consumer entries by template connection id; each value lists the
        // mapped consumers of that template.
        return templateInfoRepository.readTemplateWithGroupConsumers(groupId)
                .stream()
                .collect(Collectors.groupingBy(TemplateConsumer::getConnectionId,
                        Collectors.mapping(templateConsumerMapper::map, Collectors.toList())));
    }

    @Transactional
    @Override
    public void removeUserAssets(String id) {
        templateInfoRepository.removeUserAssets(id);
    }

    @Transactional
    public void removeGroupAssets(String id, Map<MemberType, Set<String>> deletedGroupMembers) {
        // Templates linked to the group are captured before removal so their old state can be
        // compared afterwards.
        Collection<DatabaseConnectionTemplateInfo> oldTemplatesWithGroup =
                templateInfoRepository.getTemplatesWithGroup(id);
        templateInfoRepository.removeGroupAssets(id);
        for (DatabaseConnectionTemplateInfo oldTemplate : oldTemplatesWithGroup) {
            // Each template is re-read after the group is removed and reported only if it still
            // exists. The deleted members are passed so the processor can account for them.
            templateInfoRepository.getTemplateById(oldTemplate.getId())
                    .ifPresent(newTemplate -> notifyTemplateModified(
                            DatabaseConnectionModificationType.UPDATE_DATABASE_TEMPLATE,
                            oldTemplate, newTemplate, deletedGroupMembers));
        }
    }

    @Override
    public Set<String> flatTemplateUsers(Collection<TemplateConsumerRepresentation> consumers,
                                         Map<MemberType, Set<String>> deletedGroupMembers) {
        // Representations are mapped back to model consumers before the processor expands them
        // into user ids, taking the deleted members into account.
        return modifiedConnectionProcessor.flatTemplateUsers(consumers.stream()
                .map(templateConsumerMapper::map).toList(), deletedGroupMembers);
    }

    @Override
    @Transactional
    public void onDriverRemovedFromCache(final String driverId) {
        // if driver is removed, data sources associated with templates that are using this driver
        // should be removed as well
        for (String id : templateInfoRepository.getTemplateIdsForDriverId(driverId)) {
            // Pooled data sources are keyed by template id, so each affected template's pool is
            // cleared individually.
            dataSourcePoolStorage.clear(id);
        }
    }

    private void sendConnectionColorSetEvent(String platform) {
        events.publish(new ConnectionColorSetEvent(getCurrentUserId(), platform));
    }

    private void validateTemplateName(DatabaseConnectionTemplateInfo newInfo) {
        // checkNonBlank returns the name it validated. The uniqueness check then passes the
        // template's own id along with that name to the repository.
        String nonEmptyName = Validations.checkNonBlank(newInfo.getName(), "Connection Name must not be empty");
        Validations.check(n ->
                        !templateInfoRepository.templateExistsWithName(newInfo.getId(), n),
                nonEmptyName,
                Messages.templateAlreadyExists(newInfo.getName())
        );
    }

    private Optional<DatabaseConnectionTemplateInfo> getTemplate(String id) {
        // Every template read in this class goes through this helper, so all of them get the
        // permission check.
        templateService.verifyUserPermissionOnTemplates();
        return templateInfoRepository.getTemplateById(id);
    }

    private Optional<DatabaseConnectionInfoRepresentation> obtainTemplateRepresentation(String id) {
        // Maps with the template mapper into the connection representation type used by test and
        // connection-string calls.
        return getTemplate(id).map(templateInfoMapper::map);
    }

    private void notifyTemplateModified(DatabaseConnectionModificationType modification,
                                        DatabaseConnectionTemplateInfo oldInfo,
                                        DatabaseConnectionTemplateInfo newInfo,
                                        Map<MemberType, Set<String>> deletedGroupMembers) {
        // The processor computes what changed between the old and new template; the event is then
        // keyed by the old template id.
        ConnectionChangeDetails changeDetails =
                modifiedConnectionProcessor.processModifiedConnection(modification, oldInfo, newInfo, deletedGroupMembers);

        events.publish(new TemplateInfoModifiedEvent(oldInfo.getId(), changeDetails));
    }
}
