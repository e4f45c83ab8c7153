/*
 * Serves object-store templates in two ways. Administration (create, list, read, update, remove)
 * first passes templateService's permission check. Consumer-facing reads keep only templates whose
 * consumer list names the user or one of the user's groups. Both update paths go through save,
 * which looks up the stored template, raises the version and keeps the original creator.
 * Representations are converted to the stored model and back by the two mappers around each
 * repository call.
 */
package com.quabevel.pro.objectstore.connectioninfo.core.service;

import com.quabevel.pro.common.connectioninfo.api.enums.ConnectionType;
import com.quabevel.pro.common.connectioninfo.core.util.ConnectionInfoUtil;
import com.quabevel.pro.objectstore.connectioninfo.api.ObjectStoreConnectionInfoRepresentation;
import com.quabevel.pro.objectstore.connectioninfo.api.ObjectStoreTemplateClientService;
import com.quabevel.pro.objectstore.connectioninfo.api.representation.TemplateInfoRepresentation;
import com.quabevel.pro.objectstore.connectioninfo.core.Messages;
import com.quabevel.pro.objectstore.connectioninfo.core.jdbi.ObjectStoreConnectionInfoRepository;
import com.quabevel.pro.objectstore.connectioninfo.core.mapper.ObjectStoreConnectionInfoMapper;
import com.quabevel.pro.objectstore.connectioninfo.core.mapper.TemplateInfoMapper;
import com.quabevel.pro.objectstore.connectioninfo.core.model.ObjectStoreConnectionInfo;
import com.quabevel.pro.id.api.IdGenerator;
import com.quabevel.pro.template.api.service.TemplateService;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.group.GroupService;
import com.quabevel.pro.validation.Validations;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Templates are stored beside the connections, typed TEMPLATE, with the ids of the users and
 * groups they are shared with. A template's version grows with each change, so a stale client
 * cannot remove a newer template.
 */
public class ObjectStoreTemplateClientServiceImpl implements ObjectStoreTemplateClientService {

    /**
     * This is the version every new template starts at. Each save adds one, so a template at
     * version 1 has never been updated.
     */
    private static final int CREATED_VERSION = 1;

    private final ObjectStoreConnectionInfoRepository repository;
    private final TemplateInfoMapper templateInfoMapper;
    private final ObjectStoreConnectionInfoMapper connectionMapper;
    private final TemplateService templateService;
    private final UserClientService userClientService;
    private final GroupService groupService;
    private final IdGenerator idGenerator;

    @Inject
    public ObjectStoreTemplateClientServiceImpl(ObjectStoreConnectionInfoRepository repository, TemplateInfoMapper templateInfoMapper,
                                                ObjectStoreConnectionInfoMapper connectionMapper, TemplateService templateService,
                                                UserClientService userClientService, GroupService groupService,
                                                IdGenerator idGenerator) {
        this.repository = repository;
        this.templateInfoMapper = templateInfoMapper;
        this.connectionMapper = connectionMapper;
        this.templateService = templateService;
        this.userClientService = userClientService;
        this.groupService = groupService;
        this.idGenerator = idGenerator;
    }

    @Override
    public Optional<ObjectStoreConnectionInfoRepresentation> obtainTemplateIfTemplatesAreAvailableToCurrentUser(String id) {
        // When templates are not relevant, the method returns empty without reading the repository
        // or resolving the user.
        if (!templateService.areTemplateConnectionsRelevant()) {
            return Optional.empty();
        }
        var userId = userClientService.existingCurrentUserId();
        // The group lookup sits inside the filter, so it runs only when a template of that id
        // exists.
        return repository.findTemplate(id).filter(template -> isConsumer(template, userId, groupService.getUserGroupIds(userId)))
                .map(connectionMapper::map);
    }

    @Override
    public Collection<ObjectStoreConnectionInfoRepresentation> templateConnections(String userId, Collection<String> groupIds) {
        // No permission check runs here, and the caller supplies the user and groups, so this can
        // list templates for any given user.
        return repository.templates().stream().filter(template -> isConsumer(template, userId, groupIds))
                .map(connectionMapper::map).toList();
    }

    private static boolean isConsumer(ObjectStoreConnectionInfo template, String userId, Collection<String> groupIds) {
        // Example: consumers [u1, g7] match user u2 when u2's groups contain g7. A template with
        // no consumers never matches.
        return template.getConsumers().stream().anyMatch(c -> c.getId().equals(userId) || groupIds.contains(c.getId()));
    }

    @Override
    public ObjectStoreConnectionInfoRepresentation updateTemplateConnection(ObjectStoreConnectionInfoRepresentation connectionInfo) {
        // The representation becomes a template representation, then the model, is saved, and the
        // saved model is mapped back to a connection representation.
        return connectionMapper.map(save(templateInfoMapper.map(templateInfoOf(connectionInfo))));
    }

    private TemplateInfoRepresentation templateInfoOf(ObjectStoreConnectionInfoRepresentation connectionInfo) {
        // A template representation already carries its consumers, so it is used as given.
        if (connectionInfo instanceof TemplateInfoRepresentation template) {
            return template;
        }
        // A plain connection representation is routed through the model. The consumers are then
        // copied from the stored template, so the update keeps the existing assignments. An id
        // that names no template throws here.
        var template = templateInfoMapper.map(connectionMapper.map(connectionInfo));
        template.setConsumers(existing(connectionInfo.getId()).getConsumers());
        template.setUpdatedProperties(connectionInfo.getUpdatedProperties());
        return template;
    }

    @Override
    public void markTemplateConnectionValidity(ObjectStoreConnectionInfoRepresentation connectionInfo, boolean isValid) {
        // There is no permission or existence check here; an id with no row simply updates
        // nothing.
        repository.markConnectionValidity(connectionInfo.getId(), isValid);
    }

    @Override
    public TemplateInfoRepresentation createTemplate(TemplateInfoRepresentation templateInfo) {
        templateService.verifyUserPermissionOnTemplates();
        var template = templateInfoMapper.map(templateInfo);
        // An id supplied by the caller as the new id wins over a generated one.
        template.setId(templateInfo.getNewId() != null ? templateInfo.getNewId() : idGenerator.generate());
        template.setType(ConnectionType.TEMPLATE);
        template.setVersion(CREATED_VERSION);
        ConnectionInfoUtil.setAuditInfoForCreatedConnection(template, userClientService.existingCurrentUserId());
        // The name is checked after the audit fields are set but before the insert, so a blank
        // name stores nothing.
        Validations.checkNonBlank(template.getName(), "Template Name must not be empty");
        repository.addConnection(template);
        // Mapping back from the model returns the id, type, version and audit fields that were
        // just set.
        return templateInfoMapper.map(template);
    }

    @Override
    public Collection<TemplateInfoRepresentation> getTemplates() {
        templateService.verifyUserPermissionOnTemplates();
        return repository.templates().stream().map(templateInfoMapper::map).toList();
    }

    @Override
    public Optional<TemplateInfoRepresentation> obtainTemplate(@Nullable String id) {
        // Every template read passes the edition and role check, as the database templates' reads do.
        templateService.verifyUserPermissionOnTemplates();
        // The permission check above runs even for a null id, which then yields empty.
        return id == null ? Optional.empty() : repository.findTemplate(id).map(templateInfoMapper::map);
    }

    @Override
    public TemplateInfoRepresentation updateTemplate(TemplateInfoRepresentation templateInfo) {
        templateService.verifyUserPermissionOnTemplates();
        return templateInfoMapper.map(save(templateInfoMapper.map(templateInfo)));
    }

    private ObjectStoreConnectionInfo save(ObjectStoreConnectionInfo template) {
        // The lookup comes first, so an unknown id throws before any field of the incoming
        // template is changed.
        var existing = existing(template.getId());
        template.setType(ConnectionType.TEMPLATE);
        // The version is taken from the stored row, not from the caller. Example: stored version 3
        // is saved as 4, whatever version the request carried.
        template.setVersion(existing.getVersion() + 1);
        // The creator and creation time come from the stored template, so an update cannot change
        // who created it.
        ConnectionInfoUtil.setAuditInfoForUpdatedConnection(template, userClientService.existingCurrentUserId(),
                existing.getCreatedBy(), existing.getCreatedAt());
        if (template.shouldResetConnectionValid()) {
            template.connectionValidReset();
        }
        // Properties are merged after any validity reset, with the stored template as the source
        // for properties the update does not touch.
        ConnectionInfoUtil.updateConnectionInfoProperties(existing, template, template.getUpdatedProperties());
        repository.updateConnection(template);
        return template;
    }

    private ObjectStoreConnectionInfo existing(String id) {
        return repository.findTemplate(id).orElseThrow(() -> new IllegalArgumentException(Messages.templateNotFound(id)));
    }

    @Override
    public void removeTemplate(String id, Integer version) {
        templateService.verifyUserPermissionOnTemplates();
        var existing = existing(id);
        // This is the stale-client guard. Example: a client loaded version 3, another save made it
        // 4, and removing with 3 fails here. A null version never equals a stored number.
        Validations.checkTrue(Objects.equals(existing.getVersion(), version),
                () -> "Template '%s' was changed meanwhile; reload it before removing".formatted(existing.getName()));
        repository.removeConnection(id);
    }

    @Override
    public void markTemplateValidity(@Nullable TemplateInfoRepresentation templateInfo, boolean isValid) {
        // A null template is ignored rather than rejected.
        if (templateInfo != null) {
            repository.markConnectionValidity(templateInfo.getId(), isValid);
        }
    }

    @Override
    public void removeUserAssets(String userId) {
        // A removed user or group stops being a consumer of every template.
        for (ObjectStoreConnectionInfo template : repository.templates()) {
            var consumers = template.getConsumers();
            // removeIf works on the list that getConsumers returns. A template is written back
            // only when an entry was actually removed.
            if (consumers.removeIf(consumer -> consumer.getId().equals(userId))) {
                repository.updateConnection(template);
            }
        }
    }
}
