/*
 * Every update path loads the asset through editable, which checks edit rights and, when given,
 * the revision. The content is then set through setContent so a project action's error is
 * recomputed. Each path saves the revision, publishes events by asset kind and writes an activity
 * log entry. updateAsset may also rename, which rewrites scripts that refer to the old name and
 * saves them with the asset. The NoTx variants do the same work for callers already inside a
 * transaction.
 */
package com.quabevel.pro.catalog.core.service.crud;

import com.quabevel.comment.api.CommentApplicationService;
import com.quabevel.comment.api.representation.CommentDetailsUpdateRepresentation;
import com.quabevel.pro.catalog.api.commands.AssetCommand;
import com.quabevel.pro.catalog.api.commands.SqlEntityCommand;
import com.quabevel.pro.catalog.api.event.CatalogProjectManifestUpdatedEvent;
import com.quabevel.pro.catalog.api.event.CatalogProjectUpdateEvent;
import com.quabevel.pro.catalog.api.event.CatalogScheduledEventUpdatedEvent;
import com.quabevel.pro.catalog.api.event.CatalogSqlEntityUpdatedEvent;
import com.quabevel.pro.catalog.api.exception.CatalogItemContentUnchangedException;
import com.quabevel.pro.catalog.api.representations.AssetRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogOperationType;
import com.quabevel.pro.catalog.api.representations.ProjectActionRepresentation;
import com.quabevel.pro.catalog.api.representations.ProjectManifestRepresentation;
import com.quabevel.pro.catalog.core.model.Asset;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.ProjectAction;
import com.quabevel.pro.catalog.core.model.ProjectManifest;
import com.quabevel.pro.catalog.core.model.ProjectManifestService;
import com.quabevel.pro.catalog.core.model.RevisionDetails;
import com.quabevel.pro.catalog.core.model.ScheduledEvent;
import com.quabevel.pro.catalog.core.model.SqlEntity;
import com.quabevel.pro.catalog.core.service.CatalogEntityService;
import com.quabevel.pro.catalog.core.service.EntityIdService;
import com.quabevel.pro.catalog.core.service.action.ProjectActionClientService;
import com.quabevel.pro.catalog.core.service.activity.CatalogActivityLogger;
import com.quabevel.pro.catalog.core.service.mappers.AssetMapper;
import com.quabevel.pro.catalog.core.service.permission.CatalogPermissionService;
import com.quabevel.pro.catalog.core.service.permission.cache.Cached;
import com.quabevel.pro.catalog.core.service.refactoring.RefactoringService;
import com.quabevel.pro.common.exceptions.BusinessRuleViolatedException;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Changes an asset: its name, content and script type, or only its content, or its content back to
 * an earlier revision. The caller names the revision it read; an older one fails with
 * ConcurrentModificationException. Each change stores a new revision and is logged as an activity.
 */
public class UpdateAssetOperation {
    private final CatalogRepository catalogRepository;
    private final CatalogEntityService catalogEntityService;
    private final EntityIdService entityIdService;
    private final AssetMapper assetMapper;
    private final CatalogPermissionService catalogPermissionService;
    private final RefactoringService refactoringService;
    private final ProjectManifestService projectManifestService;
    private final ProjectActionClientService projectActionClientService;
    private final CatalogActivityLogger activityLogger;
    private final UserClientService userClientService;
    private final EventPublisher events;
    private final CommentApplicationService commentApplicationService;

    @Inject
    public UpdateAssetOperation(CatalogRepository catalogRepository, CatalogEntityService catalogEntityService,
                                EntityIdService entityIdService, AssetMapper assetMapper,
                                @Cached CatalogPermissionService catalogPermissionService,
                                RefactoringService refactoringService, ProjectManifestService projectManifestService,
                                ProjectActionClientService projectActionClientService,
                                CatalogActivityLogger activityLogger, UserClientService userClientService,
                                EventPublisher events, CommentApplicationService commentApplicationService) {
        this.catalogRepository = catalogRepository;
        this.catalogEntityService = catalogEntityService;
        this.entityIdService = entityIdService;
        this.assetMapper = assetMapper;
        this.catalogPermissionService = catalogPermissionService;
        this.refactoringService = refactoringService;
        this.projectManifestService = projectManifestService;
        this.projectActionClientService = projectActionClientService;
        this.activityLogger = activityLogger;
        this.userClientService = userClientService;
        this.events = events;
        this.commentApplicationService = commentApplicationService;
    }

    /** Renames the asset, replaces its content and, for scripts, sets SQL or CSL. */
    @Transactional
    public <T extends AssetRepresentation> T updateAsset(String id, long revisionId, AssetCommand command) {
        // Only SqlEntityCommand is handled; any other command type is rejected before anything is
        // loaded.
        if (!(command instanceof SqlEntityCommand sql)) {
            throw new IllegalArgumentException("Unsupported asset command " + command.getClass().getSimpleName());
        }
        String userId = userClientService.existingCurrentUserId();
        Asset<String> asset = editable(id, revisionId);
        // A parent id that differs from the current folder is refused; a null parent id means stay
        // in place.
        if (sql.parentId() != null && !EntityId.fromString(sql.parentId()).equals(asset.getFolderId())) {
            throw new BusinessRuleViolatedException("Use move to put an asset into another folder");
        }
        // Snapshot taken before any setter runs, so the activity log can compare before and after.
        AssetRepresentation original = assetMapper.toDto(asset);
        boolean renamed = !sql.name().equals(asset.getName());
        // The type changes only for a script, and only to an asset type whose isSql() is true; a
        // null or non-SQL type in the command is ignored.
        boolean retyped = asset instanceof SqlEntity script && sql.assetType() != null && sql.assetType().isSql()
                && sql.assetType() != script.getAssetType();
        // A null content in the command leaves the content as it is.
        boolean rewritten = sql.content() != null && !sql.content().equals(asset.getContent());
        // With nothing to change it returns the current state without saving, events or log,
        // unlike the content-only updates below, which throw.
        if (!renamed && !retyped && !rewritten) {
            return assetMapper.toDto(asset);
        }
        Collection<SqlEntity> refactored = List.of();
        if (renamed) {
            // Name checks run before refactoring, so an invalid or taken name leaves other scripts
            // untouched.
            CatalogChecks.validateName(sql.name());
            CatalogChecks.requireFreeName(catalogRepository, asset.getFolderId(), sql.name());
            // The refactoring gets the new name while the asset still carries the old one; the
            // asset itself is filtered out because it is saved separately below.
            refactored = refactoringService.refactor(asset, sql.name(), asset.getFolderId()).stream()
                    .filter(other -> !other.getId().equals(asset.getId()))
                    .toList();
            asset.setName(sql.name());
        }
        if (retyped) {
            ((SqlEntity) asset).setAssetType(sql.assetType());
        }
        if (rewritten) {
            setContent(asset, sql.content());
        }
        // The asset and every refactored script go into one saveEntity call, under the command's
        // comment.
        catalogRepository.saveEntity(userId, sql.comment(), null,
                Stream.concat(Stream.of(asset), refactored.stream()).toArray(Entity[]::new));
        Map<String, AssetRepresentation> affected = new HashMap<>();
        refactored.forEach(other -> affected.put(other.getId().getUuid(), assetMapper.toDto(other)));
        // Runs after the save, so the revision ids placed in the script event are those the save
        // left on the objects.
        publishEvents(userId, asset, refactored);
        AssetRepresentation edited = assetMapper.toDto(asset);
        // affected maps each refactored script's uuid to its new state for the log entry.
        activityLogger.logCatalogEntityUpdate(userId, original, edited, affected);
        return assetMapper.toDto(asset);
    }

    /** Sets the asset's content to what the given revision of it held. */
    @Transactional
    public AssetRepresentation revertAssetContentToRevision(String id, long revisionId) {
        String userId = userClientService.existingCurrentUserId();
        // No revision check here: a revert applies to whatever revision is current.
        Asset<String> asset = editable(id, null);
        // Loads the asset as stored at revisionId; a missing revision is a business rule failure.
        Entity earlier = catalogRepository.getEntityById(asset.getId(), revisionId)
                .orElseThrow(() -> new BusinessRuleViolatedException(
                        "'%s' has no revision %d to revert to".formatted(asset.getName(), revisionId)));
        // The old revision must be an asset of exactly the same class, e.g. a manifest revision
        // can't be applied to a script.
        if (!(earlier instanceof Asset<?> old) || earlier.getClass() != asset.getClass()) {
            throw new BusinessRuleViolatedException("Revision %d of '%s' is not the same kind of asset"
                    .formatted(revisionId, asset.getName()));
        }
        String content = (String) old.getContent();
        // Reverting to identical content throws rather than saving.
        if (Objects.equals(content, asset.getContent())) {
            throw new CatalogItemContentUnchangedException("'%s' already has that content".formatted(asset.getName()));
        }
        // The script type is restored too, when the old revision recorded one.
        if (asset instanceof SqlEntity script && old instanceof SqlEntity oldScript && oldScript.getAssetType() != null) {
            script.setAssetType(oldScript.getAssetType());
        }
        setContent(asset, content);
        // The revision comment names the source revision, e.g. 'Reverted to revision 7'.
        catalogRepository.saveEntity(userId, "Reverted to revision %d".formatted(revisionId), null, asset);
        publishEvents(userId, asset, List.of());
        AssetRepresentation reverted = assetMapper.toDto(asset);
        // A revert is logged as a content edit with no other scripts affected.
        activityLogger.logCatalogItemContentEditNoTx(userId, reverted, Map.of());
        return reverted;
    }

    @Transactional
    public <T extends AssetRepresentation> T updateSqlAssetContent(
            String id, long revisionId, String content, List<CommentDetailsUpdateRepresentation> commentDetails,
            CatalogOperationType type) {
        // Transactional wrapper; the work is in the NoTx variant so callers inside a transaction
        // can reuse it.
        return updateSqlAssetContentNoTx(id, revisionId, content, commentDetails, type);
    }

    /** For callers that already run in a transaction; the comments move to their anchors in the new content. */
    public <T extends AssetRepresentation> T updateSqlAssetContentNoTx(
            String id, long revisionId, String content, List<CommentDetailsUpdateRepresentation> commentDetails,
            CatalogOperationType type) {
        // The content is saved before the comment details are updated, so a content failure leaves
        // the comments unchanged.
        T updated = updateContent(id, revisionId, content, type, SqlEntity.class);
        commentApplicationService.updateCommentDetails(commentDetails, userClientService.existingCurrentUserId());
        return updated;
    }

    @Transactional
    public ProjectManifestRepresentation updateProjectManifestAssetContent(String id, long revisionId, String content,
                                                                           CatalogOperationType type) {
        return updateProjectManifestAssetContentNoTx(id, revisionId, content, type);
    }

    /** For callers that already run in a transaction; the manifest must read as a valid project.toml. */
    public ProjectManifestRepresentation updateProjectManifestAssetContentNoTx(String id, long revisionId,
                                                                               String content,
                                                                               CatalogOperationType type) {
        // Manifest content is validated before the asset is loaded, so invalid content fails
        // before any permission or revision check.
        projectManifestService.readAndValidateManifestContent(content);
        return updateContent(id, revisionId, content, type, ProjectManifest.class);
    }

    /** The action's error is set from its new content, so an action that can't be read is stored but inactive. */
    @Transactional
    public ProjectActionRepresentation updateProjectActionAssetContent(String id, long revisionId, String content,
                                                                       @Nullable String clientTimezone,
                                                                       CatalogOperationType type) {
        return updateContent(id, revisionId, content, type, ProjectAction.class);
    }

    @SuppressWarnings("unchecked")
    private <T extends AssetRepresentation> T updateContent(String id, long revisionId, String content,
                                                           CatalogOperationType type,
                                                           Class<? extends Asset<String>> kind) {
        String userId = userClientService.existingCurrentUserId();
        Asset<String> asset = editable(id, revisionId);
        // kind fixes which asset class the endpoint may change, e.g. a manifest id sent to the SQL
        // endpoint is refused.
        if (!kind.isInstance(asset)) {
            throw new BusinessRuleViolatedException("'%s' is not a %s".formatted(asset.getName(), kind.getSimpleName()));
        }
        // Unchanged content throws, so no revision or event is produced.
        if (Objects.equals(content, asset.getContent())) {
            throw new CatalogItemContentUnchangedException("'%s' already has that content".formatted(asset.getName()));
        }
        setContent(asset, content);
        // No comment is given; the revision details record the operation type's name and the user.
        catalogRepository.saveEntity(userId, null, new RevisionDetails(type.name(), userId, null), asset);
        publishEvents(userId, asset, List.of());
        AssetRepresentation edited = assetMapper.toDto(asset);
        activityLogger.logCatalogItemContentEditNoTx(userId, edited, Map.of());
        // The cast is unchecked, so a caller expecting a different representation type fails where
        // it uses the result.
        return (T) edited;
    }

    /** The asset, if the user may edit it and, when revisionId is given, it is still at that revision. */
    @SuppressWarnings("unchecked")
    private Asset<String> editable(String id, @Nullable Long revisionId) {
        Asset<String> asset = catalogEntityService.getExistingAssetById(entityIdService.fromString(id));
        catalogPermissionService.verifyEditAllowed(asset);
        // A null revisionId skips the check, as the revert path does.
        if (revisionId != null) {
            CatalogChecks.requireRevision(asset, revisionId);
        }
        return asset;
    }

    private void setContent(Asset<String> asset, String content) {
        asset.setContent(content);
        // Only a project action's error is recalculated, every time its content is set.
        if (asset instanceof ProjectAction action) {
            action.setError(actionError(action));
        }
    }

    @Nullable
    private String actionError(ProjectAction action) {
        try {
            // Turning the new content into metadata is the test: success clears the error, and any
            // runtime failure stores its message.
            projectActionClientService.toMetadata(assetMapper.toDto(action), false, null);
            return null;
        } catch (RuntimeException e) {
            return e.getMessage();
        }
    }

    private void publishEvents(String userId, Asset<String> asset, Collection<SqlEntity> refactored) {
        String id = asset.getId().getUuid();
        // Refactored scripts and a changed script share one event mapping uuid to revision id. For
        // example, a rename of script A that rewrote script B yields one event carrying both uuids
        // with their revision ids.
        Map<String, Long> scripts = new HashMap<>();
        refactored.forEach(sql -> scripts.put(sql.getId().getUuid(), sql.getRevisionId()));
        // Manifests and scheduled events get their own events; project actions and other kinds get
        // only the project update below.
        switch (asset) {
            case SqlEntity sql -> scripts.put(id, sql.getRevisionId());
            case ProjectManifest ignored -> events.publish(new CatalogProjectManifestUpdatedEvent(id, userId));
            case ScheduledEvent ignored -> events.publish(new CatalogScheduledEventUpdatedEvent(List.of(id), userId));
            default -> {
            }
        }
        if (!scripts.isEmpty()) {
            events.publish(new CatalogSqlEntityUpdatedEvent(scripts, userId));
        }
        // Any asset whose folder lies in a project also raises a project update event naming the
        // asset.
        if (CatalogChecks.isInProject(catalogRepository, asset.getFolderId())) {
            events.publish(new CatalogProjectUpdateEvent(Set.of(id), userId));
        }
    }
}
