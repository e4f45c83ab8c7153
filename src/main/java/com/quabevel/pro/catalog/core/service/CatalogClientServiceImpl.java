/*
 * Implements the catalog client API on top of the catalog repository, entity service, permission
 * service, tree builder and per-operation write helpers, turning stored entities into
 * representation objects. Path-based calls pick the first CatalogFqnWorkspaceService whose accept
 * matches the FQN and otherwise fall back to the single default service; personalized FQNs are
 * chosen the same way from the generator set. The write paths (createAsset, replaceAssetContent,
 * deleteAsset) reject Project Hub content, check the caller's expected revision, and publish a
 * CatalogAgentChangedNotification for the current user only after the write has succeeded.
 * Published-project lookups join the published project repository's version info with folders in
 * the catalog tree.
 */
package com.quabevel.pro.catalog.core.service;

import com.quabevel.pro.action.common.api.TriggerType;
import com.quabevel.pro.catalog.api.CatalogClientService;
import com.quabevel.pro.catalog.api.CatalogFqnRequest;
import com.quabevel.pro.catalog.api.CatalogFqnWorkspaceService;
import com.quabevel.pro.catalog.api.CatalogPersonalizedWorkspaceFqnGenerator;
import com.quabevel.pro.catalog.api.CatalogProjectAddress;
import com.quabevel.pro.catalog.api.commands.CreateSqlFilesCommand;
import com.quabevel.pro.catalog.api.commands.FolderCommand;
import com.quabevel.pro.catalog.api.commands.SqlEntityCommand;
import com.quabevel.pro.catalog.api.event.CatalogAgentChangedNotification;
import com.quabevel.pro.catalog.api.exception.AssetAlreadyExistsException;
import com.quabevel.pro.catalog.api.exception.CatalogItemContentUnchangedException;
import com.quabevel.pro.catalog.api.exception.NotAFolderException;
import com.quabevel.pro.catalog.api.exception.NotAnAssetException;
import com.quabevel.pro.catalog.api.exception.PathNotFoundException;
import com.quabevel.pro.catalog.api.exception.RevisionConflictException;
import com.quabevel.pro.catalog.api.model.CatalogTreeWorkspace;
import com.quabevel.pro.catalog.api.representations.AssetContentRepresentation;
import com.quabevel.pro.catalog.api.representations.AssetRepresentation;
import com.quabevel.pro.catalog.api.representations.AssetType;
import com.quabevel.pro.catalog.api.representations.CatalogFlatNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogOperationType;
import com.quabevel.pro.catalog.api.representations.CatalogProjectTreeRepresentation;
import com.quabevel.pro.catalog.api.representations.CreatedSqlFileRepresentation;
import com.quabevel.pro.catalog.api.representations.EntityRepresentation;
import com.quabevel.pro.catalog.api.representations.EntityType;
import com.quabevel.pro.catalog.api.representations.FolderType;
import com.quabevel.pro.catalog.api.representations.ProjectActionMetadataRepresentation;
import com.quabevel.pro.catalog.api.representations.ProjectActionRepresentation;
import com.quabevel.pro.catalog.api.representations.ProjectManifestRepresentation;
import com.quabevel.pro.catalog.api.representations.ProjectMetadataRepresentation;
import com.quabevel.pro.catalog.api.representations.ProjectRepresentation;
import com.quabevel.pro.catalog.api.representations.SqlEntityRepresentation;
import com.quabevel.pro.catalog.api.representations.TextAssetRepresentation;
import com.quabevel.pro.catalog.api.representations.projecthub.ProjectHubAssetSearchResult;
import com.quabevel.pro.catalog.api.representations.projecthub.PublishProjectRequest;
import com.quabevel.pro.catalog.api.representations.projecthub.PublishedProjectRepresentation;
import com.quabevel.pro.catalog.core.model.Asset;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.Folder;
import com.quabevel.pro.catalog.core.model.ProjectAction;
import com.quabevel.pro.catalog.core.model.ProjectManifest;
import com.quabevel.pro.catalog.core.model.ProjectManifestService;
import com.quabevel.pro.catalog.core.model.SqlEntity;
import com.quabevel.pro.catalog.core.model.projecthub.PublishedProject;
import com.quabevel.pro.catalog.core.model.projecthub.PublishedProjectRepository;
import com.quabevel.pro.catalog.core.model.projecthub.PublishedProjectVersion;
import com.quabevel.pro.catalog.core.service.action.ProjectActionClientService;
import com.quabevel.pro.catalog.core.service.crud.CreateAssetOperation;
import com.quabevel.pro.catalog.core.service.crud.CreateFolderOperation;
import com.quabevel.pro.catalog.core.service.crud.CreateSqlFilesOperation;
import com.quabevel.pro.catalog.core.service.crud.PublishProjectOperation;
import com.quabevel.pro.catalog.core.service.crud.RemoveEntityOperation;
import com.quabevel.pro.catalog.core.service.crud.UpdateAssetOperation;
import com.quabevel.pro.catalog.core.service.mappers.AssetMapper;
import com.quabevel.pro.catalog.core.service.mappers.EntityMapper;
import com.quabevel.pro.catalog.core.service.mappers.ProjectManifestMapper;
import com.quabevel.pro.catalog.core.service.mappers.ProjectTreeMapper;
import com.quabevel.pro.catalog.core.service.mappers.PublishedProjectMapper;
import com.quabevel.pro.catalog.core.service.permission.CatalogPermissionService;
import com.quabevel.pro.catalog.core.service.permission.cache.Cached;
import com.quabevel.pro.common.exceptions.PermissionDeniedException;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoClientService;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.validation.Validations;
import com.google.common.collect.MoreCollectors;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All collaborators are final and set once in the constructor, so instances hold no mutable state
 * of their own; the only changes happen through the repository, the write operations and the nodes
 * returned by the tree builder.
 */
public class CatalogClientServiceImpl implements CatalogClientService {
    private static final Logger log = LoggerFactory.getLogger(CatalogClientServiceImpl.class);
    /**
     * Shared message for every Project Hub rejection, both the FQN prefix check in createAsset and
     * the ancestry check in verifyOutsideProjectHub.
     */
    private static final String PROJECT_HUB_READ_ONLY = "Project Hub content is read-only";
    private final PublishedProjectRepository publishedProjectRepository;
    private final PublishedProjectMapper publishedProjectMapper;
    private final CatalogTreeBuilder treeBuilder;
    private final CatalogEntityService catalogEntityService;
    private final CatalogPermissionService catalogPermissionService;
    private final EntityMapper entityMapper;
    private final AssetMapper assetMapper;
    private final CatalogRepository catalogRepository;
    private final EntityIdService entityIdService;
    /**
     * Candidates for FQN-based lookups, tried in the set's iteration order by service(); when more
     * than one accepts the same FQN, that order decides which one is used.
     */
    private final Set<CatalogFqnWorkspaceService> fqnWorkspaceServices;
    /**
     * Fallback for FQNs that no service accepts; it is also a member of fqnWorkspaceServices, so
     * it can be matched directly through its own accept.
     */
    private final CatalogFqnWorkspaceService defaultFqnWorkspaceService;
    private final Set<CatalogPersonalizedWorkspaceFqnGenerator> personalizedFqnGenerators;
    /**
     * Fallback for ids that no generator accepts in getPersonalizedFqnById.
     */
    private final CatalogPersonalizedWorkspaceFqnGenerator defaultPersonalizedFqnGenerator;
    private final ProjectTreeMapper projectTreeMapper;
    private final ProjectManifestMapper projectManifestMapper;
    private final PublishProjectOperation publishProjectOperation;
    private final UserClientService userClientService;
    private final DatabaseConnectionInfoClientService connectionInfoClientService;
    private final ProjectManifestService projectManifestService;
    private final ProjectActionClientService projectActionClientService;
    /**
     * The write operations are injected as Providers and get() is called at each use rather than
     * once here.
     */
    private final Provider<CreateAssetOperation> createAssetOperation;
    private final Provider<CreateFolderOperation> createFolderOperation;
    private final Provider<UpdateAssetOperation> updateAssetOperation;
    private final Provider<RemoveEntityOperation> removeEntityOperation;
    private final EventPublisher eventPublisher;
    private final CreateSqlFilesOperation createSqlFilesOperation;

    @Inject
    public CatalogClientServiceImpl(
            PublishedProjectRepository publishedProjectRepository,
            PublishedProjectMapper publishedProjectMapper,
            CatalogTreeBuilder treeBuilder,
            CatalogEntityService catalogEntityService,
            @Cached CatalogPermissionService catalogPermissionService,
            EntityMapper entityMapper,
            AssetMapper assetMapper,
            CatalogRepository catalogRepository,
            EntityIdService entityIdService,
            Set<CatalogFqnWorkspaceService> fqnWorkspaceServices,
            Set<CatalogPersonalizedWorkspaceFqnGenerator> personalizedFqnGenerators,
            ProjectTreeMapper projectTreeMapper,
            ProjectManifestMapper projectManifestMapper,
            PublishProjectOperation publishProjectOperation,
            UserClientService userClientService,
            DatabaseConnectionInfoClientService connectionInfoClientService,
            ProjectManifestService projectManifestService,
            ProjectActionClientService projectActionClientService,
            Provider<CreateAssetOperation> createAssetOperation,
            Provider<CreateFolderOperation> createFolderOperation,
            Provider<UpdateAssetOperation> updateAssetOperation,
            Provider<RemoveEntityOperation> removeEntityOperation,
            EventPublisher eventPublisher,
            CreateSqlFilesOperation createSqlFilesOperation) {
        this.publishedProjectRepository = publishedProjectRepository;
        this.publishedProjectMapper = publishedProjectMapper;
        this.treeBuilder = treeBuilder;
        this.catalogEntityService = catalogEntityService;
        this.catalogPermissionService = catalogPermissionService;
        this.entityMapper = entityMapper;
        this.assetMapper = assetMapper;
        this.catalogRepository = catalogRepository;
        this.entityIdService = entityIdService;
        // Set.copyOf stores an unmodifiable copy and throws NullPointerException if the set or any
        // element is null.
        this.fqnWorkspaceServices = Set.copyOf(fqnWorkspaceServices);
        this.personalizedFqnGenerators = Set.copyOf(personalizedFqnGenerators);
        // MoreCollectors.onlyElement makes construction fail unless exactly one generator reports
        // isDefault: NoSuchElementException when none does, IllegalArgumentException when two or
        // more do.
        this.defaultPersonalizedFqnGenerator = personalizedFqnGenerators.stream()
                .filter(CatalogPersonalizedWorkspaceFqnGenerator::isDefault)
                .collect(MoreCollectors.onlyElement());
        this.projectTreeMapper = projectTreeMapper;
        // Same exactly-one rule for the workspace services; a missing or duplicate default stops
        // the object from being built.
        this.defaultFqnWorkspaceService = fqnWorkspaceServices.stream()
                .filter(CatalogFqnWorkspaceService::isDefault)
                .collect(MoreCollectors.onlyElement());
        this.projectManifestMapper = projectManifestMapper;
        this.publishProjectOperation = publishProjectOperation;
        this.userClientService = userClientService;
        this.connectionInfoClientService = connectionInfoClientService;
        this.projectManifestService = projectManifestService;
        this.projectActionClientService = projectActionClientService;
        this.createAssetOperation = createAssetOperation;
        this.createFolderOperation = createFolderOperation;
        this.updateAssetOperation = updateAssetOperation;
        this.removeEntityOperation = removeEntityOperation;
        this.eventPublisher = eventPublisher;
        this.createSqlFilesOperation = createSqlFilesOperation;
    }

    @Override
    public List<CreatedSqlFileRepresentation> createSqlFiles(CreateSqlFilesCommand command) {
        return createSqlFilesOperation.createSqlFiles(command);
    }

    @Override
    public boolean canView(String entityId) {
        return catalogPermissionService.canView(entityId);
    }

    @Override
    public boolean canEdit(String entityId) {
        return catalogPermissionService.canEdit(entityId);
    }

    @Override
    public void verifyReadAllowed(final String userId, final String entityId) {
        catalogPermissionService.verifyReadAllowed(userId, new EntityId(entityId));
    }

    /**
     * Existence is decided only by whether the repository returns a name for the id; this method
     * makes no permission call itself.
     */
    @Override
    public boolean entityExistsById(String id) {
        return catalogRepository.getEntityName(EntityId.fromString(id)).isPresent();
    }

    @Override
    public Optional<String> getNameById(String id) {
        return catalogRepository.getEntityName(EntityId.fromString(id));
    }

    @Override
    public Optional<String> getNameById(String id, long revisionId) {
        return catalogRepository.getEntityName(EntityId.fromString(id), revisionId);
    }

    /**
     * Loads the entity, which must exist, and runs the read check before mapping, so a DTO is
     * built only after verifyReadAllowed has returned.
     */
    @Override
    public EntityRepresentation getExistingEntityById(String id) {
        Entity entity = catalogEntityService.getExistingEntity(EntityId.fromString(id));
        catalogPermissionService.verifyReadAllowed(entity);
        return entityMapper.toDto(entity);
    }

    /**
     * Unlike getExistingEntityById, this path maps the entity without calling verifyReadAllowed
     * and returns empty when no entity is found.
     */
    @Override
    public Optional<EntityRepresentation> getEntityById(String id) {
        return catalogEntityService.getEntity(EntityId.fromString(id))
                .map(entityMapper::toDto);
    }

    /**
     * Empty when the id is not a folder or when asProject returns empty for that folder.
     */
    @Override
    public Optional<ProjectRepresentation> getProjectById(final String id) {
        return catalogEntityService.getFolderById(entityIdService.fromString(id))
                .flatMap(catalogEntityService::asProject);
    }

    /**
     * Reads one specific revision and returns its raw text; only SqlEntity, ProjectManifest and
     * ProjectAction carry content here. A missing id or revision gives IllegalStateException, any
     * other entity type gives IllegalArgumentException. No permission check is done here;
     * getAssetByFqn runs one before calling it.
     */
    @Override
    public AssetContentRepresentation getSqlAssetContent(String id, long revisionId) {
        Entity e = catalogRepository.getEntityById(entityIdService.fromString(id), revisionId)
                .orElseThrow(() -> new IllegalStateException("Cannot find entity with id '%s' and revision '%s'".formatted(id, revisionId)));
        if (e instanceof SqlEntity sqlEntity) {
            return new AssetContentRepresentation(id, revisionId, sqlEntity.getContent());
        } else if (e instanceof ProjectManifest projectManifest) {
            return new AssetContentRepresentation(id, revisionId, projectManifest.getContent());
        } else if (e instanceof ProjectAction projectAction) {
            return new AssetContentRepresentation(id, revisionId, projectAction.getContent());
        }
        throw new IllegalArgumentException("Entity with id '%s' and revision '%s' is not sql entity".formatted(id, revisionId));
    }

    /**
     * Resolves the FQN through the matching workspace service and accepts only assets whose type
     * is textual. The read check runs on the current entity loaded by id, and the content is then
     * read at the revision the FQN lookup reported. An empty lookup gives PathNotFoundException;
     * folders and non-text assets give NotAnAssetException.
     */
    @Override
    public TextAssetRepresentation getAssetByFqn(CatalogFqnRequest request) {
        EntityRepresentation entity = service(request.fqn())
                .getEntityByFqn(request)
                .orElseThrow(() -> new PathNotFoundException("Nothing found at '%s'".formatted(request.fqn())));
        if (entity instanceof AssetRepresentation asset && asset.getAssetType().isTextualAssetType()) {
            catalogPermissionService.verifyReadAllowed(
                    catalogEntityService.getExistingEntity(entityIdService.fromString(asset.getId())));
            final AssetContentRepresentation content = getSqlAssetContent(asset.getId(), asset.getRevisionId());
            return new TextAssetRepresentation(asset.getId(), request.fqn(),
                    asset.getAssetType(), asset.getRevisionId(), content.data());
        }
        throw new NotAnAssetException("'%s' is not a text asset".formatted(request.fqn()));
    }

    /**
     * A missing path counts as not a folder whether the service returns empty or throws
     * PathNotFoundException; any other exception propagates.
     */
    @Override
    public boolean isFolder(CatalogFqnRequest request) {
        try {
            return service(request.fqn())
                    .getEntityByFqn(request)
                    .map(entity -> entity.getEntityType() == EntityType.FOLDER)
                    .orElse(false);
        } catch (PathNotFoundException e) {
            log.debug("No entity at '{}'", request.fqn(), e);
            return false;
        }
    }

    /**
     * Splits the FQN at its last slash into parent path and name, e.g. "Shared/Proj/q/a.sql" gives
     * parent "Shared/Proj/q" and name "a.sql". Slash at -1 ("a.sql"), at 0 ("/a.sql") or at the
     * end ("Shared/Proj/") is rejected. Missing parent folders are created first, then the name is
     * checked only against direct children of that parent, and the asset is always created as SQL.
     */
    @Override
    public TextAssetRepresentation createAsset(CatalogFqnRequest request, String content) {
        final String fqn = request.fqn();
        // Raw prefix check catches Project Hub paths before any lookup or folder creation;
        // ensureFolderPath repeats the restriction by folder ancestry for paths that reach Project
        // Hub content another way.
        if (fqn.startsWith("@Project Hub")) {
            throw new PermissionDeniedException(PROJECT_HUB_READ_ONLY);
        }
        final int slash = fqn.lastIndexOf('/');
        if (slash <= 0 || slash == fqn.length() - 1) {
            throw new NotAnAssetException("'%s' is not a valid asset path".formatted(fqn));
        }
        final String parentFqn = fqn.substring(0, slash);
        final String name = fqn.substring(slash + 1);
        final String parentId = ensureFolderPath(parentFqn);
        if (catalogRepository.getEntityByName(entityIdService.fromString(parentId), name).isPresent()) {
            throw new AssetAlreadyExistsException("'%s' already exists".formatted(fqn));
        }
        final SqlEntityCommand command = new SqlEntityCommand(parentId, name, content, AssetType.SQL, null);
        // The cast depends on createAssetNoTx returning a SqlEntityRepresentation for a SQL
        // command; the notification follows only if creation and the cast succeed.
        final SqlEntityRepresentation created = (SqlEntityRepresentation) createAssetOperation.get().createAssetNoTx(command);
        notifyCatalogChanged();
        return new TextAssetRepresentation(created.getId(), fqn, created.getAssetType(),
                created.getRevisionId(), created.getContent());
    }

    /**
     * Walks up from folderFqn, dropping the last segment after each PathNotFoundException until a
     * node resolves, then creates the dropped segments top-down. Example: with only "Shared/Proj"
     * existing, "Shared/Proj/a/b" pushes "b" and then "a", resolves "Shared/Proj", creates "a"
     * under it and "b" under "a", and returns the id of "b". If nothing resolves before a segment
     * with no inner slash remains, the last PathNotFoundException is rethrown.
     */
    private String ensureFolderPath(String folderFqn) {
        final ArrayDeque<String> missing = new ArrayDeque<>();
        String current = folderFqn;
        CatalogFlatNodeRepresentation existing = null;
        // Each failed lookup shortens current or rethrows, so the loop always ends.
        while (existing == null) {
            try {
                existing = service(current).getCatalogNodeByFqn(CatalogFqnRequest.fqn(current));
            } catch (PathNotFoundException e) {
                final int slash = current.lastIndexOf('/');
                if (slash <= 0) {
                    throw e;
                }
                // push adds at the head, so pop later returns the segment closest to the existing
                // folder first, keeping parents created before children.
                missing.push(current.substring(slash + 1));
                current = current.substring(0, slash);
            }
        }
        // The nearest existing node must be a folder, must lie outside Project Hub, and must have
        // a PROJECT folder found by getProjectByAsset. All three checks run before any folder is
        // created, so a rejected path leaves the catalog unchanged.
        if (existing.getEntityType() != EntityType.FOLDER) {
            throw new NotAFolderException("'%s' is not a folder; cannot create '%s' inside it".formatted(current, folderFqn));
        }
        String parentId = existing.getId();
        verifyOutsideProjectHub(entityIdService.fromString(parentId));
        if (getProjectByAsset(parentId).isEmpty()) {
            throw new PathNotFoundException(
                    "No project found at or above '%s'; cannot create '%s' outside an existing project".formatted(current, folderFqn));
        }
        while (!missing.isEmpty()) {
            final String segment = missing.pop();
            // Each new folder's id becomes the parent for the next segment; when nothing is
            // missing, the existing folder's id is returned as is.
            parentId = createFolderOperation.get()
                    .createFolderNoTx(new FolderCommand(parentId, segment, FolderType.REGULAR))
                    .getId();
        }
        return parentId;
    }

    /**
     * Looks up the current user id at each call; the methods here call it only after their write
     * has gone through.
     */
    private void notifyCatalogChanged() {
        eventPublisher.publish(new CatalogAgentChangedNotification(userClientService.existingCurrentUserId()));
    }

    /**
     * Optimistic update: expectedRevision goes to the update operation, and a
     * ConcurrentModificationException from it becomes RevisionConflictException. Only SqlEntity
     * and ProjectManifest are supported. When the operation reports unchanged content, the asset
     * is read again. Example: expected 7, current 7 gives a result at revision 7 with no event;
     * current 8 gives a conflict.
     */
    @Override
    public TextAssetRepresentation replaceAssetContent(String id, String content, long expectedRevision) {
        final Asset asset = catalogEntityService.getExistingAssetById(entityIdService.fromString(id));
        verifyOutsideProjectHub(entityIdService.fromString(id));
        try {
            final AssetRepresentation updated;
            if (asset instanceof SqlEntity) {
                // SQL updates pass an empty list and the USER operation type; manifest updates
                // pass only the USER type.
                updated = updateAssetOperation.get().updateSqlAssetContentNoTx(
                        id, expectedRevision, content, List.of(), CatalogOperationType.USER);
            } else if (asset instanceof ProjectManifest) {
                updated = updateAssetOperation.get().updateProjectManifestAssetContentNoTx(
                        id, expectedRevision, content, CatalogOperationType.USER);
            } else {
                // This NotAnAssetException is not caught by either catch block below and reaches
                // the caller unchanged.
                throw new NotAnAssetException("Asset '%s' does not support replacing text content".formatted(id));
            }
            notifyCatalogChanged();
            // The response FQN is the personalized FQN, or null when no generator produces one.
            return toTextAsset(id, updated.getAssetType(), updated.getRevisionId(), contentOf(updated));
        } catch (ConcurrentModificationException e) {
            throw new RevisionConflictException("Asset '%s' changed since revision %d".formatted(id, expectedRevision), e);
        } catch (CatalogItemContentUnchangedException e) {
            log.debug("Asset '{}' content unchanged, re-checking revision", id, e);
            final Asset current = catalogEntityService.getExistingAssetById(entityIdService.fromString(id));
            if (current.getRevisionId() != expectedRevision) {
                throw new RevisionConflictException("Asset '%s' changed since revision %d".formatted(id, expectedRevision));
            }
            // No notification is published on this path, and the returned content is the caller's
            // text, which the operation reported as unchanged.
            return toTextAsset(id, current.getAssetType(), current.getRevisionId(), content);
        }
    }

    /**
     * Requires an existing textual asset outside Project Hub, then removes it with the caller's
     * expected revision; a concurrent change becomes RevisionConflictException and the
     * notification is sent only after a successful removal.
     */
    @Override
    public void deleteAsset(String id, long expectedRevision) {
        final Asset asset = catalogEntityService.getExistingAssetById(entityIdService.fromString(id));
        verifyOutsideProjectHub(entityIdService.fromString(id));
        if (!asset.getAssetType().isTextualAssetType()) {
            throw new NotAnAssetException("Asset '%s' is not a text asset".formatted(id));
        }
        try {
            removeEntityOperation.get().removeEntityNoTx(id, expectedRevision);
        } catch (ConcurrentModificationException e) {
            throw new RevisionConflictException("Asset '%s' changed since revision %d".formatted(id, expectedRevision), e);
        }
        notifyCatalogChanged();
    }

    /**
     * Throws PermissionDeniedException when the id equals the fixed id below or when any parent
     * folder returned by the repository is a PUBLISHED_PROJECT folder.
     */
    private void verifyOutsideProjectHub(EntityId id) {
        // Project Hub root folder id
        if ("976ba238-0c8e-42ba-a969-15109ba40cdc".equals(id.getUuid())
                || catalogRepository.allParentFolders(id).stream()
                        .anyMatch(e -> e instanceof Folder folder
                                && folder.getFolderType() == FolderType.PUBLISHED_PROJECT)) {
            throw new PermissionDeniedException(PROJECT_HUB_READ_ONLY);
        }
    }

    /**
     * Builds the response with the personalized FQN for the id, or null when none exists.
     */
    private TextAssetRepresentation toTextAsset(String id, AssetType type, long revision, String content) {
        return new TextAssetRepresentation(id, getPersonalizedFqnById(id).orElse(null), type, revision, content);
    }

    /**
     * Covers the two representation types that replaceAssetContent can receive from the update
     * operation; any other type throws NotAnAssetException.
     */
    private static String contentOf(AssetRepresentation asset) {
        if (asset instanceof SqlEntityRepresentation sql) {
            return sql.getContent();
        }
        if (asset instanceof ProjectManifestRepresentation manifest) {
            return manifest.getContent();
        }
        throw new NotAnAssetException("Asset '%s' has no text content".formatted(asset.getId()));
    }

    @Override
    public Optional<PublishedProjectRepresentation> getPublishedProjectByPackageName(String name) {
        return publishedProjectRepository.getByPackageName(name)
                .map(publishedProjectMapper::toDto);
    }

    /**
     * Builds the whole entity map on each call, takes the node keyed by the published project's
     * id, and finds its child whose name equals the latest version. That child is marked "Latest"
     * and the root shows the version string, changing the returned nodes in place. An unknown id
     * gives IllegalArgumentException; no child with that version name gives IllegalStateException.
     */
    @Override
    public CatalogNodeRepresentation getPublishedProjectTreeById(String publishedProjectId) {
        Optional<PublishedProject> publishedProjectOpt = publishedProjectRepository.getById(publishedProjectId);
        PublishedProject publishedProject = publishedProjectOpt.orElseThrow(() -> new IllegalArgumentException("Cannot find specified published project"));
        String latestVersion = publishedProject.getLatestVersion();
        CatalogNodeRepresentation projectRoot = treeBuilder.allEntitiesAsMap().get(publishedProject.getId());
        CatalogNodeRepresentation latestVersionFolder = projectRoot.getChildren().stream().filter(f -> f.getName().equals(latestVersion)).findFirst().orElseThrow(() -> new IllegalStateException("Cannot find latest version in the project"));
        latestVersionFolder.setExtraText("Latest");
        projectRoot.setExtraText(publishedProject.getLatestVersion());
        return projectRoot;
    }

    /**
     * With no rootId the FQN is computed from Folder.ROOT_FOLDER_ENTITY_ID; otherwise it is
     * relative to the given folder.
     */
    @Override
    public Optional<String> getFqnById(String id, @Nullable String rootId) {
        return catalogRepository.getFqnById(entityIdService.fromString(id), rootId != null ? entityIdService.fromString(rootId) : Folder.ROOT_FOLDER_ENTITY_ID);
    }

    /**
     * Uses the first generator that accepts the id, else the default, and always passes null as
     * the second argument.
     */
    @Override
    public Optional<String> getPersonalizedFqnById(String id) {
        final EntityId entityId = entityIdService.fromString(id);
        return personalizedFqnGenerators.stream()
                .filter(generator -> generator.accept(entityId))
                .findFirst()
                .orElse(defaultPersonalizedFqnGenerator)
                .getPersonalizedFqnById(entityId, null);
    }

    /**
     * Needs exactly one PROJECT folder (the version folder) and exactly one PUBLISHED_PROJECT
     * folder among the asset's parents; onlyElement throws when either is absent or repeated. The
     * asset FQN is relative to the version folder, and the published project is looked up by the
     * uuid of its folder. Failed FQN or project lookups give IllegalStateException.
     */
    @Override
    public ProjectHubAssetSearchResult findProjectByAsset(String assetId) {
        final Collection<Entity> parents = catalogRepository.allParentFolders(entityIdService.fromString(assetId));
        final Entity versionFolder = parents.stream()
            .filter(e -> e instanceof Folder folder && folder.getFolderType().equals(FolderType.PROJECT))
            .collect(MoreCollectors.onlyElement());
        final String assetFqn = catalogRepository.getFqnById(EntityId.fromString(assetId), versionFolder.getId())
            .orElseThrow(() -> new IllegalStateException("Can't calculate FQN for asset %s".formatted(assetId)));
        final EntityId publishedProjectId = parents.stream()
            .filter(e -> e instanceof Folder folder && folder.getFolderType().equals(FolderType.PUBLISHED_PROJECT))
            .collect(MoreCollectors.onlyElement())
            .getId();
        final PublishedProject publishedProject = publishedProjectRepository.getById(publishedProjectId.getUuid())
            .orElseThrow(() -> new IllegalStateException("Can't find published project with ID %s".formatted(publishedProjectId)));
        return new ProjectHubAssetSearchResult(
            publishedProjectMapper.toDto(publishedProject),
            versionFolder.getName(),
            assetFqn);
    }

    /**
     * Tries the Project Hub address first, which carries a version and published project id;
     * otherwise it falls back to the personalized FQN with both left null, and is empty when
     * neither applies.
     */
    @Override
    public Optional<CatalogProjectAddress> getProjectAddress(String projectId) {
        return projectHubAddress(projectId)
                .or(() -> getPersonalizedFqnById(projectId)
                        .map(fqn -> new CatalogProjectAddress(projectId, fqn, null, null)));
    }

    private Optional<CatalogProjectAddress> projectHubAddress(String projectId) {
        final EntityId id = entityIdService.fromString(projectId);
        return catalogRepository.allParentFolders(id).stream()
                .filter(e -> e instanceof Folder folder
                        && folder.getFolderType().equals(FolderType.PUBLISHED_PROJECT))
                .findFirst()
                .flatMap(published -> publishedProjectRepository
                        .getById(published.getId().getUuid()))
                .flatMap(published -> published.getVersionInfo().values().stream()
                        .filter(version -> id.equals(entityIdService.fromString(version.getFolderId())))
                        .findFirst()
                        .map(version -> new CatalogProjectAddress(projectId,
                                "@Project Hub/" + published.getPackageName(),
                                version.getVersion(),
                                published.getId())));
    }


    @Override
    public ProjectRepresentation getProjectByFqn(CatalogFqnRequest fqnRequest) {
        return service(fqnRequest.fqn()).getProjectByFqn(fqnRequest);
    }

    @Override
    public CatalogFlatNodeRepresentation getCatalogNodeByFqn(CatalogFqnRequest fqnRequest) {
        return service(fqnRequest.fqn()).getCatalogNodeByFqn(fqnRequest);
    }

    /**
     * An unknown project or a version missing from the version map makes the result empty, because
     * Optional.map drops a null from Map.get. Otherwise the FQN is resolved relative to that
     * version's folder.
     */
    @Override
    public Optional<EntityRepresentation> getPublishedProjectEntityByFqn(String fqn, String publishedProjectId, String version) {
        Optional<PublishedProject> publishedProject = publishedProjectRepository.getById(publishedProjectId);
        return publishedProject.map(project -> project.getVersionInfo().get(version))
                .map(PublishedProjectVersion::getFolderId)
                .flatMap(folderId -> service(fqn).getEntityByFqn(CatalogFqnRequest.fqn(fqn).withRootId(folderId)));
    }

    /**
     * A PROJECT folder yields its own tree; a PUBLISHED_PROJECT folder yields the tree of its
     * latest version's folder. Other folder types, non-folders and unknown published projects give
     * empty.
     */
    @Override
    public Optional<CatalogProjectTreeRepresentation> getProjectTreeById(String id) {
        return catalogEntityService.getFolderById(entityIdService.fromString(id))
                .flatMap(folder -> switch (folder.getFolderType()) {
                    case PROJECT -> Optional.of(projectTreeMapper.toRepresentation(treeBuilder.getNode(id)));
                    case PUBLISHED_PROJECT -> publishedProjectRepository.getById(id)
                            .map(pp -> {
                                final PublishedProjectVersion ppv = pp.getVersionInfo().get(pp.getLatestVersion());
                                return projectTreeMapper.toRepresentation(treeBuilder.getNode(ppv.getFolderId()));
                            });
                    default -> Optional.empty();
                });
    }

    @Override
    public long getMaxRevisionIdForTree(String id) {
        return catalogRepository.getMaxRevisionIdForTree(entityIdService.fromString(id));
    }

    /**
     * getProjectManifest fails when the project has no manifest, so this never returns metadata
     * for a project without one.
     */
    @Override
    public ProjectMetadataRepresentation getProjectMetadata(String id) {
        final ProjectManifestRepresentation manifest = getProjectManifest(id);
        return projectManifestMapper.toMetadata(manifest, projectManifestService, connectionInfoClientService);
    }

    @Override
    public ProjectActionMetadataRepresentation getProjectActionMetadata(
            ProjectActionRepresentation action,
            boolean withAssets,
            List<String> includedJobs) {
        return projectActionClientService.toMetadata(action, withAssets, includedJobs);
    }

    /**
     * Collects every project_manifest asset id, keeps those the caller can view, loads them in one
     * call, and loads their parent folders in a second call. Each manifest becomes a project built
     * from its parent folder's id and name and the manifest content. Visibility is checked on the
     * manifest only, not on the folder.
     */
    @Override
    public Collection<ProjectRepresentation> getVisibleProjects() {
        final List<EntityId> visibleProjectManifestIds = catalogRepository
                .getAllAssetIdsByType(List.of("project_manifest"))
                .stream()
                .filter(id -> catalogPermissionService.canView(id.getUuid()))
                .toList();
        final Collection<Entity> manifestEntities = catalogRepository.getEntitiesByIds(visibleProjectManifestIds);
        final Map<String, Entity> projectFolders = catalogRepository.getEntitiesByIds(
                manifestEntities.stream().map(Entity::getFolderId).toList()).stream()
                    .collect(Collectors.toMap(e -> e.getId().getUuid(), e -> e));

        return manifestEntities.stream()
                .<AssetRepresentation>map(assetMapper::toDto)
                .map(e -> {
                    final Entity projectFolder = projectFolders.get(e.getParentFolderId());
                    return new ProjectRepresentation(e.getParentFolderId(), projectFolder.getName(), e.getContent());
                }).toList();
    }

    /**
     * The publishing user is always the current user and is not taken from the request.
     */
    @Override
    public PublishedProjectRepresentation publishProject(PublishProjectRequest publishProjectRequest) {
        return publishProjectOperation.publishProject(publishProjectRequest,
                userClientService.existingCurrentUserId());
    }

    @Override
    public CatalogNodeRepresentation allEntitiesByWorkspaceAsTree(CatalogTreeWorkspace workspace) {
        return treeBuilder.listWorkspaceTree(workspace);
    }

    @Override
    public boolean canViewWorkspace(CatalogTreeWorkspace workspace) {
        return treeBuilder.canViewWorkspace(workspace);
    }

    /**
     * The manifest is the child named "project.toml" directly in the project folder; a child with
     * that name that is not a ProjectManifest is treated as absent, and checkOptional then fails
     * with the given message.
     */
    public ProjectManifestRepresentation getProjectManifest(final String projectId) {
        return Validations.checkOptional(catalogRepository
                        .getEntityByName(entityIdService.fromString(projectId), "project.toml")
                        .flatMap(a -> a instanceof ProjectManifest pm ? Optional.of(pm) : Optional.empty())
                        .map(assetMapper::toDto),
                "Cannot find project manifest for project with id '%s'".formatted(projectId)
        );
    }

    /**
     * Checks run in a fixed order: the fixed root id is rejected, then a parent matching the
     * legacy id gives LEGACY, then one matching the Project Hub id gives PROJECT_HUB, then the
     * current user's home folder gives PERSONAL, and anything else is SHARED. An item under
     * another user's home folder is therefore SHARED for this caller. A missing home folder for
     * the current user gives IllegalStateException.
     */
    @Override
    public CatalogTreeWorkspace getCatalogTreeWorkspace(String catalogItemId) {
        final EntityId entityId = entityIdService.fromString(catalogItemId);
        // Root folder id
        if ("bb6de4af-1aad-493e-a9ee-b3e75cf58ed7".equals(catalogItemId)) {
            throw new IllegalArgumentException("Cannot get workspace for root folder");
        }
        final List<String> parentIds = catalogRepository.allParentFolders(entityId)
                .stream()
                .filter(e -> e.getEntityType().equals(EntityType.FOLDER))
                .map(Entity::getId)
                .map(EntityId::getUuid)
                .toList();
        // Legacy workspace folder id
        if (parentIds.contains("168d6838-1274-4217-8657-80a23c16552b")) {
            return CatalogTreeWorkspace.LEGACY;
        }
        // Project Hub root folder id
        if (parentIds.contains("976ba238-0c8e-42ba-a969-15109ba40cdc")) {
            return CatalogTreeWorkspace.PROJECT_HUB;
        }
        final String user = userClientService.existingCurrentUser().getUsername();
        // The home folder is found by the current user's username as a child of
        // Folder.USERS_FOLDER_ENTITY_ID, not by the item's owner.
        final Entity userHomeFolder = catalogRepository.getEntityByName(Folder.USERS_FOLDER_ENTITY_ID, user)
                .orElseThrow(() -> new IllegalStateException("Cannot find user home folder for user %s".formatted(user)));
        if (parentIds.contains(userHomeFolder.getId().getUuid())) {
            return CatalogTreeWorkspace.PERSONAL;
        }
        return CatalogTreeWorkspace.SHARED;
    }

    /**
     * Returns the first PROJECT folder in the order the repository lists the parents, converted by
     * asProject; empty when there is none or asProject returns empty.
     */
    @Override
    public Optional<ProjectRepresentation> getProjectByAsset(String assetId) {
        final Collection<Entity> parents = catalogRepository.allParentFolders(entityIdService.fromString(assetId));
        return parents.stream()
                .filter(e -> e instanceof Folder folder && folder.getFolderType().equals(FolderType.PROJECT))
                .findFirst()
                .flatMap(catalogEntityService::asProject);
    }

    /**
     * Same first-accepting-then-default rule as personalized FQN lookup; the choice among several
     * accepting services follows the set's iteration order.
     */
    private CatalogFqnWorkspaceService service(String fqn) {
        return fqnWorkspaceServices.stream().filter(s -> s.accept(fqn)).findFirst().orElse(defaultFqnWorkspaceService);
    }

    /**
     * Loads every project_action entity under the project, keeps ProjectAction instances, and maps
     * each to metadata without an included-jobs list. Actions whose conversion failed come back as
     * null and are dropped, and only actions that contain the requested trigger are returned.
     */
    @Override
    public List<ProjectActionMetadataRepresentation> getProjectActionMetadata(@Nonnull String projectId, @Nonnull TriggerType triggerType, boolean withAssets) {
        EntityId projectEntityId = entityIdService.fromString(projectId);
        Collection<EntityId> actionIds = catalogRepository.allChildEntityIdsOfType(projectEntityId, "project_action");
        return catalogRepository.getEntitiesByIds(actionIds)
                .stream()
                .filter(ProjectAction.class::isInstance)
                .map(ProjectAction.class::cast)
                .map(assetMapper::toDto)
                .map(a -> toMetadata(a, withAssets))
                .filter(Objects::nonNull)
                .filter(action -> action.containsTrigger(triggerType))
                .toList();
    }

    /**
     * Any exception from the conversion becomes null, so one action that cannot be read does not
     * fail the whole listing; the caller filters these nulls out.
     */
    private ProjectActionMetadataRepresentation toMetadata(ProjectActionRepresentation action, boolean withAssets) {
        try {
            return projectActionClientService.toMetadata(action, withAssets, null);
        } catch (Exception e) {
            return null;
        }
    }
}
