/*
 * Renames one folder inside a single transaction. It checks the caller, the folder and the
 * revision, and refuses commands that would move the folder or change its type. RefactoringService
 * then rewrites the dependent SQL entities, and the folder and those entities are saved together.
 * Events go out only after that save. A command that keeps the current name returns the folder as
 * it is, with nothing saved and no events published.
 */
package com.quabevel.pro.catalog.core.service.crud;

import com.quabevel.pro.catalog.api.commands.FolderCommand;
import com.quabevel.pro.catalog.api.event.CatalogFolderUpdateEvent;
import com.quabevel.pro.catalog.api.event.CatalogProjectUpdateEvent;
import com.quabevel.pro.catalog.api.event.CatalogSqlEntityUpdatedEvent;
import com.quabevel.pro.catalog.api.representations.FolderRepresentation;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.Folder;
import com.quabevel.pro.catalog.core.model.SqlEntity;
import com.quabevel.pro.catalog.core.service.CatalogEntityService;
import com.quabevel.pro.catalog.core.service.mappers.EntityMapper;
import com.quabevel.pro.catalog.core.service.permission.CatalogPermissionService;
import com.quabevel.pro.catalog.core.service.permission.cache.Cached;
import com.quabevel.pro.catalog.core.service.refactoring.RefactoringService;
import com.quabevel.pro.catalog.core.service.validation.CatalogConsistencyValidator;
import com.quabevel.pro.common.exceptions.BusinessRuleViolatedException;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Renames a folder, rewriting the imports that name it. Moving goes through MoveEntityOperation
 * and changing the type through the project conversions, so the command must keep both.
 */
public class UpdateFolderOperation {
    private final CatalogRepository catalogRepository;
    private final CatalogEntityService catalogEntityService;
    private final CatalogConsistencyValidator consistencyValidator;
    private final EntityMapper entityMapper;
    private final CatalogPermissionService catalogPermissionService;
    private final RefactoringService refactoringService;
    private final UserClientService userClientService;
    private final EventPublisher events;

    @Inject
    public UpdateFolderOperation(CatalogRepository catalogRepository, CatalogEntityService catalogEntityService,
                                 CatalogConsistencyValidator consistencyValidator, EntityMapper entityMapper,
                                 @Cached CatalogPermissionService catalogPermissionService,
                                 RefactoringService refactoringService, UserClientService userClientService,
                                 EventPublisher events) {
        this.catalogRepository = catalogRepository;
        this.catalogEntityService = catalogEntityService;
        this.consistencyValidator = consistencyValidator;
        this.entityMapper = entityMapper;
        this.catalogPermissionService = catalogPermissionService;
        this.refactoringService = refactoringService;
        this.userClientService = userClientService;
        this.events = events;
    }

    @Transactional
    public FolderRepresentation updateFolder(String id, long revisionId, FolderCommand command) {
        // Resolved first so that the same user id stamps the save and every event.
        String userId = userClientService.existingCurrentUserId();
        // Turns the raw id into an EntityId through the system-folder check; the events still
        // carry the raw string id.
        EntityId folderId = consistencyValidator.validateSystemFolders(id);
        Folder folder = catalogEntityService.getExistingFolderById(folderId);
        consistencyValidator.ensureIsNotUsersHomeFolder(folder);
        catalogPermissionService.verifyEditAllowed(folder);
        // Every check up to here runs before the no-op test below, so a stale revisionId or a
        // missing edit right fails even when the name is unchanged.
        CatalogChecks.requireRevision(folder, revisionId);
        // A parentId is accepted only if it names the folder's current parent, and a null parentId
        // means keep it; any other value is refused rather than treated as a move.
        if (command.parentId() != null && !EntityId.fromString(command.parentId()).equals(folder.getFolderId())) {
            throw new BusinessRuleViolatedException("Use move to put a folder into another folder");
        }
        // Likewise, a null folderType keeps the type, and only the current type is accepted.
        if (command.folderType() != null && command.folderType() != folder.getFolderType()) {
            throw new BusinessRuleViolatedException("Use the project conversion to change a folder's type");
        }
        // Same name means nothing to rename, so the current state comes back without a save or
        // events.
        if (command.name().equals(folder.getName())) {
            return entityMapper.toDto(folder);
        }
        CatalogChecks.validateName(command.name());
        // The new name is checked for validity and against names already used in the parent folder
        // before anything changes.
        CatalogChecks.requireFreeName(catalogRepository, folder.getFolderId(), command.name());

        // refactor receives the folder while it still carries its old name, together with the new
        // name; setting the name first would leave no way to read the old name from the folder.
        Collection<SqlEntity> refactored = refactoringService.refactor(folder, command.name(), folder.getFolderId());
        folder.setName(command.name());
        // The renamed folder and every refactored SQL entity go to one saveEntity call under the
        // same user id, so they are persisted together in this transaction.
        catalogRepository.saveEntity(userId, Stream.concat(Stream.of(folder), refactored.stream()).toArray(Entity[]::new));

        events.publish(new CatalogFolderUpdateEvent(id, userId));
        // The SQL update event is sent only when refactoring returned entities.
        if (!refactored.isEmpty()) {
            Map<String, Long> revisions = new HashMap<>();
            // Keys are entity UUIDs and values the revision each entity reports after the save; if
            // a UUID appeared twice, the later entity would win in the HashMap.
            refactored.forEach(sql -> revisions.put(sql.getId().getUuid(), sql.getRevisionId()));
            events.publish(new CatalogSqlEntityUpdatedEvent(revisions, userId));
        }
        // Project listeners hear of the rename only when the folder lies in a project, keyed by
        // the same raw id string.
        if (CatalogChecks.isInProject(catalogRepository, folderId)) {
            events.publish(new CatalogProjectUpdateEvent(Set.of(id), userId));
        }
        return entityMapper.toDto(folder);
    }
}
