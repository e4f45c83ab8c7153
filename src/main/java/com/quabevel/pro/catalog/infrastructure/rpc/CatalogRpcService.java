/*
 * Exposes the catalog as named JSON-RPC methods. Almost all of them pass their parameters straight
 * to CatalogApplicationService and return its representation unchanged. Only the workspace tree
 * reads the current user first, and for the personal workspace it creates a missing home folder
 * through the folder service before listing. The two collaborator methods skip the catalog
 * service: they use the cached permission service, and the entity service loads the entity before
 * levels are written. Exceptions thrown by any delegate go through the mapping built in the
 * constructor, and the class keeps no state beyond the injected services.
 */
package com.quabevel.pro.catalog.infrastructure.rpc;

import com.quabevel.comment.api.representation.CommentDetailsUpdateRepresentation;
import com.quabevel.pro.catalog.api.CatalogApplicationService;
import com.quabevel.pro.catalog.api.CatalogFolderApplicationService;
import com.quabevel.pro.catalog.api.commands.FolderCommand;
import com.quabevel.pro.catalog.api.commands.SqlEntityCommand;
import com.quabevel.pro.catalog.api.exception.CatalogItemAlreadyExistsException;
import com.quabevel.pro.catalog.api.exception.CatalogItemContentUnchangedException;
import com.quabevel.pro.catalog.api.model.CatalogTreeWorkspace;
import com.quabevel.pro.catalog.api.representations.AssetContentRepresentation;
import com.quabevel.pro.catalog.api.representations.AssetRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogOperationType;
import com.quabevel.pro.catalog.api.representations.CopyEntityRequest;
import com.quabevel.pro.catalog.api.representations.EntityHistoryEntryRepresentation;
import com.quabevel.pro.catalog.api.representations.EntityRepresentation;
import com.quabevel.pro.catalog.api.representations.FolderRepresentation;
import com.quabevel.pro.catalog.api.representations.ProjectActionRepresentation;
import com.quabevel.pro.catalog.api.representations.ProjectManifestRepresentation;
import com.quabevel.pro.catalog.api.representations.ProjectMetadataRepresentation;
import com.quabevel.pro.catalog.api.representations.ProjectRepresentation;
import com.quabevel.pro.catalog.api.representations.WithAffectedEntities;
import com.quabevel.pro.catalog.api.representations.collaboration.Collaborator;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.service.CatalogEntityService;
import com.quabevel.pro.catalog.core.service.permission.CatalogPermissionService;
import com.quabevel.pro.catalog.core.service.permission.cache.Cached;
import com.quabevel.pro.common.exceptions.PermissionDeniedException;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.rpc.AbstractJsonRpcService;
import com.quabevel.pro.rpc.exceptions.ForbiddenException;
import com.quabevel.pro.rpc.exceptions.ValidationRpcException;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.exceptions.OperationNotAllowedException;
import com.quabevel.pro.validation.ValidationException;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcMethod;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcOptional;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcParam;
import com.github.arteam.simplejsonrpc.core.annotation.JsonRpcService;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * The catalog of the current user over JSON-RPC: workspace trees, folders and assets with their content,
 * history and revisions, moves and copies, projects and their manifests, live editors and sharing. Changes name
 * the revision they were made on; a stale one is refused.
 */
@JsonRpcService
public class CatalogRpcService extends AbstractJsonRpcService {

    /**
     * The delegate for every method except the home-folder setup and the two collaborator methods.
     */
    private final CatalogApplicationService catalog;
    private final CatalogPermissionService permissions;
    /**
     * Used only to load the existing entity before access levels are written.
     */
    private final CatalogEntityService entities;
    /**
     * Used only to create the personal home folder on demand.
     */
    private final CatalogFolderApplicationService folders;
    /**
     * Used only by list_workspace_tree, to read the caller.
     */
    private final UserClientService users;

    /**
     * Each mapping keeps only the exception's message. Permission denials and disallowed
     * operations become ForbiddenException. Validation, concurrency, duplicate-item,
     * unchanged-content and illegal argument or state failures become ValidationRpcException.
     */
    @Inject
    public CatalogRpcService(final CatalogApplicationService catalog, @Cached final CatalogPermissionService permissions,
                             final CatalogEntityService entities, final CatalogFolderApplicationService folders,
                             final UserClientService users) {
        // The catalog's refusals (unknown id, stale revision, broken rule) come back with their reason.
        super(new RpcExceptionsMappingBuilder()
                .put(PermissionDeniedException.class, t -> new ForbiddenException(t.getMessage()))
                .put(OperationNotAllowedException.class, t -> new ForbiddenException(t.getMessage()))
                .put(QuabevelRuntimeException.class, t -> new ValidationRpcException(t.getMessage()))
                .put(ValidationException.class, t -> new ValidationRpcException(t.getMessage()))
                .put(ConcurrentModificationException.class, t -> new ValidationRpcException(t.getMessage()))
                .put(CatalogItemAlreadyExistsException.class, t -> new ValidationRpcException(t.getMessage()))
                .put(CatalogItemContentUnchangedException.class, t -> new ValidationRpcException(t.getMessage()))
                .put(IllegalArgumentException.class, t -> new ValidationRpcException(t.getMessage()))
                .put(IllegalStateException.class, t -> new ValidationRpcException(t.getMessage()))
                .build());
        this.catalog = catalog;
        this.permissions = permissions;
        this.entities = entities;
        this.folders = folders;
        this.users = users;
    }

    /**
     * The workspace enum picks which tree is read, and the result is null whenever the catalog
     * service returns null.
     */
    @JsonRpcMethod("list_workspace_tree")
    @Nullable
    public CatalogNodeRepresentation listWorkspaceTree(@JsonRpcParam("workspace") final CatalogTreeWorkspace workspace) {
        // The user is read before the workspace check, so it is fetched for every workspace, not
        // only PERSONAL.
        final var user = users.existingCurrentUser();
        // The personal workspace is the user's home folder, made on first use as the MCP tools make it.
        if (workspace == CatalogTreeWorkspace.PERSONAL && !user.isConsumer()) {
            // Consumer users are skipped and get no home folder here. The username is trimmed
            // before it is passed, so a stored ' u1 ' arrives as 'u1', with the unique id
            // alongside.
            folders.initializeUserHomeFolderIfMissing(user.getUniqueId(), user.getUsername().trim());
        }
        // Runs after the setup, so a home folder created just above is already in place when the
        // personal tree is read.
        return catalog.listWorkspaceTree(workspace);
    }

    /**
     * The id is passed as the raw string, whereas the collaborator methods parse theirs with
     * EntityId.fromString first.
     */
    @JsonRpcMethod("get_entity")
    public EntityRepresentation getEntity(@JsonRpcParam("entity_id") final String entityId) {
        return catalog.getEntityById(entityId);
    }

    /**
     * No revision is taken, since the folder does not exist yet; the command alone describes it.
     */
    @JsonRpcMethod("create_folder")
    public FolderRepresentation createFolder(@JsonRpcParam("command") final FolderCommand command) {
        return catalog.createFolder(command);
    }

    /** Renames or moves the folder as the command says. */
    @JsonRpcMethod("update_folder")
    public FolderRepresentation updateFolder(@JsonRpcParam("folder_id") final String folderId,
                                             @JsonRpcParam("revision") final long revision,
                                             @JsonRpcParam("command") final FolderCommand command) {
        // The revision is passed through untouched with the id and command, and this layer makes
        // no comparison of its own; the other update, remove and convert methods do the same.
        return catalog.updateFolder(folderId, revision, command);
    }

    @JsonRpcMethod("create_asset")
    public AssetRepresentation createAsset(@JsonRpcParam("command") final SqlEntityCommand command) {
        // Takes the same SqlEntityCommand type that update_asset takes.
        return catalog.createAsset(command);
    }

    @JsonRpcMethod("update_asset")
    public AssetRepresentation updateAsset(@JsonRpcParam("asset_id") final String assetId,
                                           @JsonRpcParam("revision") final long revision,
                                           @JsonRpcParam("command") final SqlEntityCommand command) {
        return catalog.updateAsset(assetId, revision, command);
    }

    @JsonRpcMethod("remove_entity")
    public void removeEntity(@JsonRpcParam("entity_id") final String entityId,
                             @JsonRpcParam("revision") final long revision) {
        // Returns nothing, so a successful call has no result value; any refusal arrives through
        // the exception mapping.
        catalog.removeEntity(entityId, revision);
    }

    @JsonRpcMethod("get_sql_asset_content")
    public AssetContentRepresentation getSqlAssetContent(@JsonRpcParam("asset_id") final String assetId,
                                                         @JsonRpcParam("revision") final long revision) {
        // A read that still takes a revision, handed with the id to getSqlAssetContent.
        return catalog.getSqlAssetContent(assetId, revision);
    }

    /** comment_details: where the asset's comments are anchored in the new content; null when unchanged. */
    @JsonRpcMethod("update_sql_asset_content")
    @Nullable
    public AssetRepresentation updateSqlAssetContent(
            @JsonRpcParam("asset_id") final String assetId,
            @JsonRpcParam("revision") final long revision,
            @JsonRpcParam("content") final String content,
            @JsonRpcParam("comment_details") @JsonRpcOptional @Nullable final List<CommentDetailsUpdateRepresentation> commentDetails) {
        // A missing or null comment_details becomes an empty list, so the catalog service never
        // receives null. Every content change made here is tagged CatalogOperationType.USER, as
        // are the manifest and action updates below.
        return catalog.updateSqlAssetContent(assetId, revision, content,
                commentDetails == null ? List.of() : commentDetails, CatalogOperationType.USER);
    }

    @JsonRpcMethod("get_entity_history")
    public List<EntityHistoryEntryRepresentation> getEntityHistory(@JsonRpcParam("entity_id") final String entityId) {
        // History is read by id alone, with no revision.
        return catalog.getEntityHistory(entityId);
    }

    @JsonRpcMethod("revert_asset_to_revision")
    public AssetRepresentation revertAssetToRevision(@JsonRpcParam("asset_id") final String assetId,
                                                     @JsonRpcParam("revision") final long revision) {
        // The single revision parameter is the only revision the service receives for the revert;
        // no separate base revision is taken.
        return catalog.revertAssetToRevision(assetId, revision);
    }

    @JsonRpcMethod("move_entity")
    public WithAffectedEntities<EntityRepresentation> moveEntity(@JsonRpcParam("entity_id") final String entityId,
                                                                 @JsonRpcParam("new_parent_id") final String newParentId,
                                                                 @JsonRpcParam("overwrite") @JsonRpcOptional final boolean overwrite) {
        // overwrite is a primitive, so it is false when the client leaves it out. The result wraps
        // the moved entity together with its affected entities.
        return catalog.moveEntity(entityId, newParentId, overwrite);
    }

    @JsonRpcMethod("copy_entity")
    public WithAffectedEntities<EntityRepresentation> copyEntity(@JsonRpcParam("request") final CopyEntityRequest request) {
        // Everything about the copy travels in the single CopyEntityRequest.
        return catalog.copyEntity(request);
    }

    @JsonRpcMethod("convert_to_project")
    public FolderRepresentation convertToProject(@JsonRpcParam("folder_id") final String folderId,
                                                 @JsonRpcParam("revision") final long revision,
                                                 @JsonRpcParam("convert_child_folders") @JsonRpcOptional final boolean convertChildFolders) {
        // Like overwrite, convert_child_folders is false when omitted.
        return catalog.convertToProject(folderId, revision, convertChildFolders);
    }

    @JsonRpcMethod("migrate_to_project")
    public FolderRepresentation migrateToProject(@JsonRpcParam("folder_id") final String folderId,
                                                 @JsonRpcParam("workspace") final CatalogTreeWorkspace workspace,
                                                 @JsonRpcParam("convert_child_folders") @JsonRpcOptional final boolean convertChildFolders) {
        // Passes a workspace where convert_to_project passes the folder's revision.
        return catalog.migrateToProject(folderId, workspace, convertChildFolders);
    }

    @JsonRpcMethod("get_project_manifest")
    public ProjectManifestRepresentation getProjectManifest(@JsonRpcParam("project_id") final String projectId) {
        return catalog.getProjectManifest(projectId);
    }

    /** The content must read as a valid project.toml; null when unchanged. */
    @JsonRpcMethod("update_project_manifest_content")
    @Nullable
    public ProjectManifestRepresentation updateProjectManifestContent(@JsonRpcParam("asset_id") final String assetId,
                                                                      @JsonRpcParam("revision") final long revision,
                                                                      @JsonRpcParam("content") final String content) {
        return catalog.updateProjectManifestContent(assetId, revision, content, CatalogOperationType.USER);
    }

    /** The implementation reads its third and fourth arguments as the content and the client's time zone. */
    @JsonRpcMethod("update_project_action_content")
    @Nullable
    public ProjectActionRepresentation updateProjectActionContent(
            @JsonRpcParam("asset_id") final String assetId,
            @JsonRpcParam("revision") final long revision,
            @JsonRpcParam("content") final String content,
            @JsonRpcParam("client_timezone") @JsonRpcOptional @Nullable final String clientTimezone) {
        // client_timezone is optional. Unlike comment_details, it is forwarded as null when absent
        // rather than replaced by a default.
        return catalog.updateProjectActionContent(assetId, revision, content, clientTimezone, CatalogOperationType.USER);
    }

    @JsonRpcMethod("get_project_metadata")
    public ProjectMetadataRepresentation getProjectMetadata(@JsonRpcParam("project_id") final String projectId) {
        return catalog.getProjectMetadata(projectId);
    }

    @JsonRpcMethod("get_visible_projects")
    public List<ProjectRepresentation> getVisibleProjects() {
        // Takes no parameters; which projects count as visible is left wholly to the catalog
        // service.
        return catalog.getVisibleProjects();
    }

    @JsonRpcMethod("get_current_live_editors")
    public List<String> getCurrentLiveEditors(@JsonRpcParam("asset_id") final String assetId) {
        // Live editors come back as plain strings.
        return catalog.getCurrentLiveEditors(assetId);
    }

    /** Every user, group and everyone with their level on the entity; the caller must be able to view it. */
    @JsonRpcMethod("get_collaborators")
    public Collection<Collaborator> getCollaborators(@JsonRpcParam("entity_id") final String entityId) {
        // The string id is parsed with EntityId.fromString before the lookup. The service returns
        // a map, and only its values are sent, so the client gets the Collaborator objects without
        // the map keys.
        return permissions.getCollaborators(EntityId.fromString(entityId), true).values();
    }

    /** Sets the levels of the collaborators given (as get_collaborators returns them); NONE revokes. */
    @JsonRpcMethod("update_collaborators_access_levels")
    public void updateCollaboratorsAccessLevels(@JsonRpcParam("entity_id") final String entityId,
                                                @JsonRpcParam("collaborators") final List<Collaborator> collaborators) {
        // Arguments are evaluated in order, so the entity is loaded and the list collected before
        // updateCollaboratorsAccessLevels runs. The list becomes a map from each collaborator's
        // key to its access level. Two entries with the same key make Collectors.toMap throw
        // IllegalStateException, which the constructor maps to a validation error, so a list
        // holding key A twice is refused as a whole.
        permissions.updateCollaboratorsAccessLevels(entities.getExistingEntity(EntityId.fromString(entityId)),
                collaborators.stream().collect(Collectors.toMap(Collaborator::getKey, Collaborator::getAccessLevel)),
                true);
    }
}
