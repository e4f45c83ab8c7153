/*
 * Creates a REGULAR or PROJECT folder under an existing parent. createFolderNoTx treats a missing
 * type as REGULAR and refuses other types. It validates the name, checks edit rights, refuses a
 * project under a project, and claims the name before building the folder. A project folder is
 * saved together with a default project.toml and announced with project-created and manifest-added
 * events. Every new folder also gets a folder-created event.
 */
package com.quabevel.pro.catalog.core.service.crud;

import com.quabevel.pro.catalog.api.commands.FolderCommand;
import com.quabevel.pro.catalog.api.event.CatalogFolderCreatedEvent;
import com.quabevel.pro.catalog.api.event.CatalogProjectCreatedEvent;
import com.quabevel.pro.catalog.api.event.CatalogProjectManifestAddedEvent;
import com.quabevel.pro.catalog.api.representations.FolderRepresentation;
import com.quabevel.pro.catalog.api.representations.FolderType;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.Folder;
import com.quabevel.pro.catalog.core.model.ProjectManifest;
import com.quabevel.pro.catalog.core.service.CatalogEntityService;
import com.quabevel.pro.catalog.core.service.EntityIdService;
import com.quabevel.pro.catalog.core.service.mappers.EntityMapper;
import com.quabevel.pro.catalog.core.service.permission.CatalogPermissionService;
import com.quabevel.pro.catalog.core.service.permission.cache.Cached;
import com.quabevel.pro.common.exceptions.BusinessRuleViolatedException;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.util.EnumSet;
import java.util.Set;

/**
 * Creates a folder. A project folder gets its project.toml, and projects don't nest; user homes,
 * scheduled-events folders and the project hub's folders are made elsewhere.
 */
public class CreateFolderOperation {
    /**
     * The body of every new manifest. ConvertToProjectOperation also uses it when a converted
     * folder has no manifest.
     */
    static final String DEFAULT_MANIFEST = "[dependencies]\n";
    /**
     * Only these two types can be created here; any other FolderType fails before the name is even
     * checked.
     */
    private static final Set<FolderType> CREATABLE = EnumSet.of(FolderType.REGULAR, FolderType.PROJECT);

    private final CatalogRepository catalogRepository;
    private final CatalogEntityService catalogEntityService;
    private final EntityIdService entityIdService;
    private final EntityMapper entityMapper;
    private final CatalogPermissionService catalogPermissionService;
    private final UserClientService userClientService;
    private final EventPublisher events;

    @Inject
    public CreateFolderOperation(CatalogRepository catalogRepository, CatalogEntityService catalogEntityService,
                                 EntityIdService entityIdService, EntityMapper entityMapper,
                                 @Cached CatalogPermissionService catalogPermissionService,
                                 UserClientService userClientService, EventPublisher events) {
        this.catalogRepository = catalogRepository;
        this.catalogEntityService = catalogEntityService;
        this.entityIdService = entityIdService;
        this.entityMapper = entityMapper;
        this.catalogPermissionService = catalogPermissionService;
        this.userClientService = userClientService;
        this.events = events;
    }

    @Transactional
    public FolderRepresentation createFolder(FolderCommand command) {
        return createFolderNoTx(command);
    }

    /** For callers that already run in a transaction. */
    public FolderRepresentation createFolderNoTx(FolderCommand command) {
        String userId = userClientService.existingCurrentUserId();
        FolderType type = command.folderType() == null ? FolderType.REGULAR : command.folderType();
        if (!CREATABLE.contains(type)) {
            throw new BusinessRuleViolatedException("Folders of type %s can't be created".formatted(type));
        }
        CatalogChecks.validateName(command.name());
        EntityId parentId = entityIdService.fromString(command.parentId());
        Folder parent = catalogEntityService.getExistingFolderById(parentId);
        catalogPermissionService.verifyEditAllowed(parent);
        // isInProject covers the parent and its ancestors, so a project placed directly inside a
        // project is refused too. Regular folders may be created anywhere inside a project.
        if (type == FolderType.PROJECT && CatalogChecks.isInProject(catalogRepository, parentId)) {
            throw new BusinessRuleViolatedException("A project can't be created inside another project");
        }
        CatalogChecks.requireFreeName(catalogRepository, parentId, command.name());

        // The folder's id is generated first, because the manifest below is created with that id
        // as its parent.
        Folder folder = new Folder(entityIdService.generate(), parentId, command.name(), userId, type);
        String folderId = folder.getId().getUuid();
        if (type == FolderType.PROJECT) {
            ProjectManifest manifest = new ProjectManifest(entityIdService.generate(), folder.getId(),
                    CatalogChecks.MANIFEST_NAME, userId, DEFAULT_MANIFEST);
            // The folder and its manifest go into one saveEntity call, so the project is never
            // stored without its manifest.
            catalogRepository.saveEntity(userId, folder, manifest);
            events.publish(new CatalogProjectCreatedEvent(folderId, userId));
            events.publish(new CatalogProjectManifestAddedEvent(manifest.getId().getUuid(), userId));
        } else {
            catalogRepository.saveEntity(userId, folder);
        }
        // Sent for both types, after any project events, so creating a project yields three
        // events: project created, manifest added, folder created.
        events.publish(new CatalogFolderCreatedEvent(folderId, userId));
        return entityMapper.toDto(folder);
    }
}
