/*
 * Runs template operations through the template client service and reports each change to
 * tracking. Create and update report assignee events: update reads the stored template before
 * saving and then compares mapped models of the old and new state. Removal also reads the stored
 * template first, because the platform is needed for the removal event after the template is gone.
 * Testing looks up any stored template for the connection id, runs the connection test and records
 * validity and the outcome for connections that have an id.
 */
package com.quabevel.pro.objectstore.connectioninfo.core.service;

import static com.quabevel.pro.user.api.representations.UserRoleRepresentation.ADMIN;
import static com.quabevel.pro.user.api.representations.UserRoleRepresentation.USER;

import com.quabevel.pro.externalfs.api.representations.ConnectionTestResultRepresentation;
import com.quabevel.pro.logging.api.Loggable;
import com.quabevel.pro.objectstore.connectioninfo.api.ObjectStoreConnectionClientService;
import com.quabevel.pro.objectstore.connectioninfo.api.ObjectStoreConnectionInfoRepresentation;
import com.quabevel.pro.objectstore.connectioninfo.api.ObjectStoreTemplateClientService;
import com.quabevel.pro.objectstore.connectioninfo.api.TemplateInfoApplicationService;
import com.quabevel.pro.objectstore.connectioninfo.api.representation.TemplateInfoRepresentation;
import com.quabevel.pro.objectstore.connectioninfo.core.Messages;
import com.quabevel.pro.objectstore.connectioninfo.core.mapper.TemplateInfoMapper;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.RequiresPermissions;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Optional;

public class TemplateInfoApplicationServiceImpl implements TemplateInfoApplicationService {

    private final ObjectStoreConnectionClientService connectionClientService;
    private final ObjectStoreTemplateClientService templateClientService;
    /**
     * Receives connection test outcomes, while templateTrackingService receives template lifecycle
     * and assignee events.
     */
    private final ObjectStoreConnectionTrackingService trackingService;
    private final ObjectStoreTemplateTrackingService templateTrackingService;
    private final TemplateInfoMapper templateInfoMapper;
    private final ExternalFileSystemClient externalFileSystemClient;

    @Inject
    public TemplateInfoApplicationServiceImpl(ObjectStoreConnectionClientService connectionClientService,
                                              ObjectStoreTemplateClientService templateClientService,
                                              final ObjectStoreConnectionTrackingService trackingService,
                                              ObjectStoreTemplateTrackingService templateTrackingService,
                                              TemplateInfoMapper templateInfoMapper, ExternalFileSystemClient externalFileSystemClient) {
        this.connectionClientService = connectionClientService;
        this.templateClientService = templateClientService;
        this.trackingService = trackingService;
        this.templateTrackingService = templateTrackingService;
        this.templateInfoMapper = templateInfoMapper;
        this.externalFileSystemClient = externalFileSystemClient;
    }

    @Override
    @RequiresPermissions(roles = {ADMIN, USER})
    @Transactional
    @Loggable(info = "Create template")
    public TemplateInfoRepresentation createTemplate(TemplateInfoRepresentation templateInfo) {
        // Ids and platform for the tracking calls come from the representation returned by the
        // client service, not from the request.
        final TemplateInfoRepresentation createdTemplate = templateClientService.createTemplate(templateInfo);

        templateTrackingService.templateAdded(createdTemplate.getId(), createdTemplate.getPlatform());
        // Consumers are read from the incoming request and must be non-null. With two consumers,
        // one templateAdded call is followed by two assigneeAdded calls.
        if (!templateInfo.getConsumers().isEmpty()) {
            templateInfo.getConsumers().forEach(consumer ->
                    templateTrackingService.assigneeAdded(createdTemplate.getId(), createdTemplate.getPlatform(), consumer.getId())
            );
        }
        return createdTemplate;
    }

    @Override
    @RequiresPermissions(roles = {ADMIN, USER})
    @Transactional
    @Loggable(info = "Get template list")
    public Collection<TemplateInfoRepresentation> getTemplates() {
        // Passes the client service result through unchanged, with no tracking.
        return templateClientService.getTemplates();
    }

    /**
     * Update template and inform tracking about added or removed assignees
     */
    @Override
    @RequiresPermissions(roles = {ADMIN, USER})
    @Transactional
    @Loggable(info = "Update template")
    public TemplateInfoRepresentation updateTemplate(TemplateInfoRepresentation templateInfo) {
        // fetch complete info about incoming template
        var existingTemplate = templateClientService.obtainTemplate(templateInfo.getId())
                .orElseThrow(() -> new IllegalArgumentException(Messages.templateNotFound(templateInfo.getId())));

        // update and get new representation after save
        final TemplateInfoRepresentation updatedTemplate =
                templateClientService.updateTemplate(templateInfo);

        // compare incoming and outcoming templates and publish events about added or removed assignees
        // create objects to reuse models methods for comparison
        var existingTemplateModel = templateInfoMapper.map(existingTemplate);
        // Both representations go through the same mapper so the comparison runs on model types.
        // The new model is the receiver and the stored model is the argument in both calls.
        var newTemplateModel = templateInfoMapper.map(updatedTemplate);
        // Events use the stored template's id and platform, so each added or removed consumer
        // yields one event.
        newTemplateModel.getAddedConsumers(existingTemplateModel).forEach(added ->
                templateTrackingService.assigneeAdded(existingTemplate.getId(), existingTemplate.getPlatform(), added.getId())
        );
        newTemplateModel.getRemovedConsumers(existingTemplateModel).forEach(removed ->
                templateTrackingService.assigneeRemoved(existingTemplate.getId(), existingTemplate.getPlatform(), removed.getId())
        );

        return updatedTemplate;
    }

    @Override
    @RequiresPermissions(roles = {ADMIN, USER})
    @Transactional
    @Loggable(info = "Remove template")
    public boolean removeTemplate(String id, Integer version) {
        // fetch complete info about incoming template
        var existingTemplate = templateClientService.obtainTemplate(id)
                .orElseThrow(() -> new IllegalArgumentException(Messages.templateNotFound(id)));

        templateClientService.removeTemplate(id, version);

        // publish event about template removed
        templateTrackingService.templateRemoved(id, existingTemplate.getPlatform());
        // The external file system client is told with the template id, through its connection
        // deletion hook.
        externalFileSystemClient.onConnectionDeleted(id);
        // A normal return is always true; failures surface as exceptions.
        return true;
    }

    @Override
    @Loggable(info = "Test template for parameters")
    public boolean testTemplate(ObjectStoreConnectionInfoRepresentation connectionInfo) {
        // Boolean view of the full result: it only reports isSuccess of testTemplateResult.
        return testTemplateResult(connectionInfo).isSuccess();
    }

    @Override
    @RequiresPermissions(roles = {ADMIN, USER})
    @Loggable(info = "Test template for parameters")
    public ConnectionTestResultRepresentation testTemplateResult(ObjectStoreConnectionInfoRepresentation connectionInfo) {
        // look up the stored template by the connection id, if there is one
        var existingTemplate = obtainTemplateTransactional(connectionInfo.getId()).orElse(null);
        var result = connectionClientService.testConnection(connectionInfo, existingTemplate);
        // Validity and tracking are recorded after the test, using the same result object that is
        // returned.
        recordTemplateTestResult(connectionInfo, existingTemplate, result);

        return result;
    }

    @Transactional
    public Optional<TemplateInfoRepresentation> obtainTemplateTransactional(String id) {
        // Wraps the lookup so it runs under its own transactional annotation.
        return templateClientService.obtainTemplate(id);
    }

    @Transactional
    public void recordTemplateTestResult(ObjectStoreConnectionInfoRepresentation connectionInfo,
                                          TemplateInfoRepresentation existingTemplate, ConnectionTestResultRepresentation result) {
        // A connection without an id has not been saved, so it is not marked valid or invalid and
        // no tracking event is sent.
        if (connectionInfo.getId() == null) {
            return;
        }
        // mark validity only for saved models
        templateClientService.markTemplateValidity(existingTemplate, result.isSuccess());

        // Only the failure event carries the result's reason.
        if (result.isSuccess()) {
            trackingService.connectionTestSucceeded(connectionInfo.getId(), connectionInfo.getPlatform());
        } else {
            trackingService.connectionTestFailed(connectionInfo.getId(), connectionInfo.getPlatform(), result.getReason());
        }
    }


    @Override
    @Transactional
    public void removeUserAssets(String userId) {
        // Delegates removal of the user's template assets without any tracking event.
        templateClientService.removeUserAssets(userId);
    }
}
