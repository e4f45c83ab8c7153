/*
 * Serves the catalog to callers: each public method either hands a write to one of the crud
 * operation objects or reads entities through the repositories, checks access and maps the model
 * to representations. Reads mostly follow one path: turn the id string into an EntityId, load the
 * entity through catalogEntityService or catalogRepository, check read access with the permission
 * service, then map it with assetMapper or entityMapper. Creating, updating, copying, moving,
 * removing and transferring entities are delegated whole, and this class adds only role
 * annotations and some null handling. History reads turn author and collaborator ids into display
 * names through a map that lives for one call.
 */
package com.quabevel.pro.catalog.core.service;

import static com.quabevel.pro.user.api.representations.UserRoleRepresentation.ADMIN;
import static com.quabevel.pro.user.api.representations.UserRoleRepresentation.USER;
import static com.quabevel.pro.validation.Validations.checkOptional;

import com.quabevel.comment.api.representation.CommentDetailsUpdateRepresentation;
import com.quabevel.pro.catalog.api.AutosaveContextProvider;
import com.quabevel.pro.catalog.api.CatalogApplicationService;
import com.quabevel.pro.catalog.api.CatalogClientService;
import com.quabevel.pro.catalog.api.commands.AssetCommand;
import com.quabevel.pro.catalog.api.commands.FolderCommand;
import com.quabevel.pro.catalog.api.exception.CatalogItemContentUnchangedException;
import com.quabevel.pro.catalog.api.model.CatalogTreeWorkspace;
import com.quabevel.pro.catalog.api.representations.AssetContentRepresentation;
import com.quabevel.pro.catalog.api.representations.AssetRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogOperationType;
import com.quabevel.pro.catalog.api.representations.CatalogPackage;
import com.quabevel.pro.catalog.api.representations.CopyEntityRequest;
import com.quabevel.pro.catalog.api.representations.EntityHistoryEntryRepresentation;
import com.quabevel.pro.catalog.api.representations.EntityRepresentation;
import com.quabevel.pro.catalog.api.representations.FolderRepresentation;
import com.quabevel.pro.catalog.api.representations.ProjectActionRepresentation;
import com.quabevel.pro.catalog.api.representations.ProjectManifestRepresentation;
import com.quabevel.pro.catalog.api.representations.ProjectMetadataRepresentation;
import com.quabevel.pro.catalog.api.representations.ProjectRepresentation;
import com.quabevel.pro.catalog.api.representations.RevisionDetailsRepresentation;
import com.quabevel.pro.catalog.api.representations.ScheduledEventRepresentation;
import com.quabevel.pro.catalog.api.representations.SqlEntityRepresentation;
import com.quabevel.pro.catalog.api.representations.WithAffectedEntities;
import com.quabevel.pro.catalog.core.model.Asset;
import com.quabevel.pro.catalog.core.model.CatalogHistoryRepository;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.Folder;
import com.quabevel.pro.catalog.core.model.LinterConfigService;
import com.quabevel.pro.catalog.core.model.ProjectManifest;
import com.quabevel.pro.catalog.core.model.ProjectManifestService;
import com.quabevel.pro.catalog.core.model.RevisionDetails;
import com.quabevel.pro.catalog.core.model.ScheduledEvent;
import com.quabevel.pro.catalog.core.model.SqlEntity;
import com.quabevel.pro.catalog.core.service.crud.ConvertToProjectOperation;
import com.quabevel.pro.catalog.core.service.crud.CopyEntityOperation;
import com.quabevel.pro.catalog.core.service.crud.CreateAssetOperation;
import com.quabevel.pro.catalog.core.service.crud.CreateFolderOperation;
import com.quabevel.pro.catalog.core.service.crud.MigrateFolderToProjectOperation;
import com.quabevel.pro.catalog.core.service.crud.MoveEntityOperation;
import com.quabevel.pro.catalog.core.service.crud.RemoveEntityOperation;
import com.quabevel.pro.catalog.core.service.crud.TransferEntitiesOperation;
import com.quabevel.pro.catalog.core.service.crud.UpdateAssetOperation;
import com.quabevel.pro.catalog.core.service.crud.UpdateFolderOperation;
import com.quabevel.pro.catalog.core.service.mappers.AssetMapper;
import com.quabevel.pro.catalog.core.service.mappers.EntityMapper;
import com.quabevel.pro.catalog.core.service.mappers.ProjectManifestMapper;
import com.quabevel.pro.catalog.core.service.permission.CatalogPermissionService;
import com.quabevel.pro.catalog.core.service.permission.cache.Cached;
import com.quabevel.pro.common.exceptions.PermissionDeniedException;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoClientService;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.RequiresPermissions;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no mutable state of its own; every field is an injected collaborator, so concurrent calls
 * share only what those collaborators share.
 */
public class CatalogApplicationServiceImpl implements CatalogApplicationService {

    private static final Logger log = LoggerFactory.getLogger(CatalogApplicationServiceImpl.class);
    /**
     * Author id that history entries carry for system-made changes; getFullNameByUserId answers it
     * with a fixed name and never looks it up as a user.
     */
    private static final String SYSTEM_AUTHOR = "system";

    private final CatalogRepository catalogRepository;
    private final CatalogHistoryRepository catalogHistoryRepository;
    private final CatalogEntityService catalogEntityService;
    private final AssetMapper assetMapper;
    private final EntityMapper entityMapper;
    private final CatalogTreeBuilder treeBuilder;
    private final ProjectManifestMapper projectManifestMapper;
    private final EntityIdService entityIdService;
    private final CatalogPermissionService catalogPermissionService;
    private final UserClientService userClientService;
    private final CreateFolderOperation createFolderOperation;
    private final UpdateFolderOperation updateFolderOperation;
    private final CreateAssetOperation createAssetOperation;
    private final UpdateAssetOperation updateAssetOperation;
    private final CopyEntityOperation copyEntityOperation;
    private final MoveEntityOperation moveEntityOperation;
    private final RemoveEntityOperation removeEntityOperation;
    private final TransferEntitiesOperation transferEntitiesOperation;
    private final MigrateFolderToProjectOperation migrateFoldertoProjectOperation;
    private final ConvertToProjectOperation convertToProjectOperation;
    private final DatabaseConnectionInfoClientService connectionInfoClientService;
    private final ProjectManifestService projectManifestService;
    private final LinterConfigService linterConfigService;
    /**
     * Source of the ids of users currently editing an item, used only by getCurrentLiveEditors.
     */
    private final AutosaveContextProvider autosaveContextProvider;
    private final CatalogClientService catalogClientService;

    @Inject
    public CatalogApplicationServiceImpl(CatalogRepository catalogRepository, final CatalogHistoryRepository catalogHistoryRepository,
                                         CatalogEntityService catalogEntityService, AssetMapper assetMapper,
                                         EntityMapper entityMapper, CatalogTreeBuilder treeBuilder,
                                         ProjectManifestMapper projectManifestMapper, EntityIdService entityIdService,
                                         @Cached CatalogPermissionService catalogPermissionService,
                                         UserClientService userClientService,
                                         CreateFolderOperation createFolderOperation,
                                         UpdateFolderOperation updateFolderOperation,
                                         CreateAssetOperation createAssetOperation,
                                         UpdateAssetOperation updateAssetOperation,
                                         CopyEntityOperation copyEntityOperation,
                                         MoveEntityOperation moveEntityOperation,
                                         RemoveEntityOperation removeEntityOperation,
                                         MigrateFolderToProjectOperation migrateFolderToProjectOperation,
                                         ConvertToProjectOperation convertToProjectOperation,
                                         TransferEntitiesOperation transferEntitiesOperation,
                                         DatabaseConnectionInfoClientService connectionInfoClientService,
                                         ProjectManifestService projectManifestService,
                                         LinterConfigService linterConfigService,
                                         AutosaveContextProvider autosaveContextProvider,
                                         CatalogClientService catalogClientService) {
        this.catalogRepository = catalogRepository;
        this.catalogHistoryRepository = catalogHistoryRepository;
        this.catalogEntityService = catalogEntityService;
        this.assetMapper = assetMapper;
        this.entityMapper = entityMapper;
        this.treeBuilder = treeBuilder;
        this.projectManifestMapper = projectManifestMapper;
        this.entityIdService = entityIdService;
        this.createFolderOperation = createFolderOperation;
        this.catalogPermissionService = catalogPermissionService;
        this.userClientService = userClientService;
        this.updateFolderOperation = updateFolderOperation;
        this.createAssetOperation = createAssetOperation;
        this.updateAssetOperation = updateAssetOperation;
        this.copyEntityOperation = copyEntityOperation;
        this.moveEntityOperation = moveEntityOperation;
        this.removeEntityOperation = removeEntityOperation;
        this.migrateFoldertoProjectOperation = migrateFolderToProjectOperation;
        this.convertToProjectOperation = convertToProjectOperation;
        this.transferEntitiesOperation = transferEntitiesOperation;
        this.connectionInfoClientService = connectionInfoClientService;
        this.projectManifestService = projectManifestService;
        this.linterConfigService = linterConfigService;
        this.autosaveContextProvider = autosaveContextProvider;
        this.catalogClientService = catalogClientService;
    }

    /**
     * Looks the id up as an asset, so the result is true only when catalogEntityService finds an
     * asset for it; EntityId.fromString runs first, so a malformed id fails before any lookup.
     */
    @Override
    @Transactional
    public boolean entityExistsById(String id) {
        return catalogEntityService.getAssetById(EntityId.fromString(id)).isPresent();
    }

    @RequiresPermissions(roles = {ADMIN, USER})
    @Override
    @Transactional
    public EntityRepresentation getEntityById(String id) {
        // Loads the entity first so that the permission check below runs on the actual entity
        // rather than on the raw id.
        var entity = catalogEntityService.getExistingEntity(EntityId.fromString(id));
        catalogPermissionService.verifyReadAllowed(entity);
        return entityMapper.toDto(entity);
    }

    @Override
    @Transactional
    public AssetContentRepresentation getSqlAssetContent(final String id, final long revisionId) {
        return catalogClientService.getSqlAssetContent(id, revisionId);
    }

    /**
     * Checks view access on the raw id before any history is loaded, so a caller without access
     * learns nothing about the revisions.
     */
    @RequiresPermissions(roles = {ADMIN, USER})
    @Override
    @Transactional
    public List<EntityHistoryEntryRepresentation> getEntityHistory(final String id) {
        if (!catalogPermissionService.canView(id)) {
            throw new PermissionDeniedException("You cannot view the history of the file as you have no access to it");
        }

        // Caches user id to display name for the length of this call only; an author or
        // collaborator who appears in many revisions is looked up once, e.g. ten revisions by two
        // users cost two user lookups.
        final HashMap<String, String> userIdToNameMapping = new HashMap<>();

        return catalogHistoryRepository.getEntityHistory(EntityId.fromString(id)).map(e -> {

            // A missing user makes getFullNameByUserId throw IllegalStateException, which ends the
            // whole history request rather than skipping that entry.
            var userName = userIdToNameMapping.computeIfAbsent(e.author(), this::getFullNameByUserId);
            final RevisionDetailsRepresentation details = toDetailsRepresentation(e.details(), userIdToNameMapping);

            Entity entity = e.entity();

            // Folders are mapped with entityMapper and everything else with assetMapper, because a
            // folder is not an asset.
            if (entity instanceof Folder f) {
                return new EntityHistoryEntryRepresentation(entityMapper.toDto(f), userName, e.timestamp(), e.message(), e.isDeleted(),
                    e.version(), details);
            }

            return new EntityHistoryEntryRepresentation(assetMapper.toDto(e.entity()), userName, e.timestamp(), e.message(), e.isDeleted(),
                    e.version(), details);
        }).collect(Collectors.toList());
    }

    @Override
    @Transactional
    public long latestVersionNumber(String entityId) {
        // Returns whatever the history repository reports for the id, with no permission check
        // here.
        return catalogHistoryRepository.latestVersionNumber(EntityId.fromString(entityId));
    }

    @Override
    @Transactional
    public Map<EntityId, Instant> entityIdToLatestRevisionTimestamp(Set<String> ids) {

        var entityIds = ids.stream()
                .map(EntityId::fromString)
                .collect(Collectors.toSet());

        // Keeps the repository's keys and turns each stored timestamp into an Instant, so the map
        // has one entry per id the repository returned; ids with no revision are simply absent.
        return catalogHistoryRepository.entityIdToLatestRevisionTimestamp(entityIds)
                .entrySet()
                .stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().toInstant()));
    }

    /**
     * Not marked transactional here, so transaction handling, along with permission checks beyond
     * the role annotation, is left to the update operation.
     */
    @Override
    @RequiresPermissions(roles = {ADMIN, USER})
    public AssetRepresentation revertAssetToRevision(String id, long revisionId) {
        return updateAssetOperation.revertAssetContentToRevision(id, revisionId);
    }

    @Override
    @Transactional
    public long numberOfAssets() {
        // Counts only these four asset types; any other type stored in the repository is left out
        // of the total.
        return catalogRepository.numberOfAssetsByType(List.of("sql_entity", "scheduled_event", "upload_template",
                "data_insert_template"));
    }

    @Override
    @Transactional
    public long numberOfSqlEntities() {
        return catalogRepository.numberOfAssetsByType(List.of("sql_entity"));
    }

    @Override
    @Transactional
    public Set<String> allSqlEntityIds() {
        // Returns bare uuids rather than EntityId values, so callers compare plain strings.
        return catalogRepository.getAllAssetIdsByType(List.of("sql_entity"))
                .stream()
                .map(EntityId::getUuid)
                .collect(Collectors.toSet());
    }

    @Override
    @Transactional
    public Collection<SqlEntityRepresentation> allSqlEntities(final int limit, final int offset) {
        // Pages through SQL entities with the given limit and offset; the cast cannot fail because
        // the query is restricted to the sql_entity type.
        return catalogRepository.getAllAssetsByType(List.of("sql_entity"), limit, offset)
                .stream()
                .map(SqlEntity.class::cast)
                .map(assetMapper::toDto)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional
    public Set<String> allTextualAssetIds() {
        // Counts as textual exactly these three types; other asset types are not returned.
        List<String> assetTypes = List.of("sql_entity", "project_manifest", "project_action");
        return catalogRepository.getAllAssetIdsByType(assetTypes)
                .stream()
                .map(EntityId::getUuid)
                .collect(Collectors.toSet());
    }

    @Override
    @Transactional
    public Collection<ScheduledEventRepresentation> allScheduledEvents() {
        // Returns every scheduled event without filtering by user and without any role check,
        // unlike allUserScheduledEvents.
        return getScheduledEventsAsStream(entity -> true)
                .collect(Collectors.toList());
    }

    @RequiresPermissions(roles = {ADMIN, USER})
    @Override
    @Transactional
    public Collection<ScheduledEventRepresentation> allUserScheduledEvents() {
        // Resolves the current user once so that the predicate below does not fetch it again for
        // each event.
        var currentUser = userClientService.existingCurrentUser();
        var isAdmin = currentUser.isAdmin();
        // Admins see every event; other users see only events they own, e.g. a user owning two of
        // five events gets those two.
        return getScheduledEventsAsStream(entity -> isAdmin || catalogPermissionService.isOwner(currentUser, entity))
                .collect(Collectors.toList());
    }

    @RequiresPermissions(roles = {ADMIN, USER})
    @Override
    @Transactional
    public CatalogNodeRepresentation listWorkspaceTree(CatalogTreeWorkspace workspace) {
        // Returns null instead of throwing when the workspace cannot be viewed, so callers must
        // handle a null tree.
        if (treeBuilder.canViewWorkspace(workspace)) {
            return treeBuilder.listWorkspaceTree(workspace);
        }
        return null;
    }

    @RequiresPermissions(roles = {ADMIN, USER})
    @Override
    @Transactional
    public CatalogNodeRepresentation listWorkspaceTreeWithHiddenItems(CatalogTreeWorkspace workspace) {
        // Same visibility rule as listWorkspaceTree, but the tree it builds also includes hidden
        // items.
        if (treeBuilder.canViewWorkspace(workspace)) {
            return treeBuilder.listWorkspaceTreeHiddenItemsIncluded(workspace);
        }
        return null;
    }

    @RequiresPermissions(roles = {ADMIN, USER})
    @Override
    public FolderRepresentation createFolder(FolderCommand folderCommand) {
        return createFolderOperation.createFolder(folderCommand);
    }

    @RequiresPermissions(roles = {ADMIN, USER})
    @Override
    public FolderRepresentation updateFolder(String id, long revisionId, FolderCommand command) {
        return updateFolderOperation.updateFolder(id, revisionId, command);
    }

    @RequiresPermissions(roles = {ADMIN, USER})
    @Override
    public FolderRepresentation migrateToProject(String folderId, CatalogTreeWorkspace workspace, boolean overwrite) {
        // Calls the migration with only the folder id and the overwrite flag.
        return migrateFoldertoProjectOperation.migrateFolderToProject(folderId, overwrite);
    }

    @RequiresPermissions(roles = {ADMIN, USER})
    @Override
    public FolderRepresentation convertToProject(String id, long revisionId, boolean overwrite) {
        return convertToProjectOperation.convertToProject(id, revisionId, overwrite);
    }

    @RequiresPermissions(roles = {ADMIN, USER})
    @Override
    @Transactional
    public FolderRepresentation getFolderById(String id) {
        // getExistingFolderById is used so that a missing folder is handled by the entity service
        // rather than yielding an empty result here.
        Folder folder = catalogEntityService.getExistingFolderById(entityIdService.fromString(id));
        catalogPermissionService.verifyReadAllowed(folder);
        return entityMapper.toDto(folder);
    }

    @RequiresPermissions(roles = {ADMIN, USER})
    @Override
    @Transactional
    public boolean hasChildren(String folderId) {
        // Checks read access on the folder itself before looking at children, so the answer is not
        // given for folders the caller cannot see.
        Folder folder = catalogEntityService.getExistingFolderById(entityIdService.fromString(folderId));
        catalogPermissionService.verifyReadAllowed(folder);
        // True as soon as the repository lists at least one direct child; nested descendants are
        // not examined.
        return !catalogRepository.directChildEntities(folder.getId()).isEmpty();
    }

    @RequiresPermissions(roles = {ADMIN, USER})
    @Override
    public <T extends AssetRepresentation> T createAsset(AssetCommand assetCommand) {
        // The generic return type is chosen by the caller, so the caller must expect the
        // representation type that matches the command's asset type.
        return createAssetOperation.createAsset(assetCommand);
    }

    @RequiresPermissions(roles = {ADMIN, USER})
    @Override
    public <T extends AssetRepresentation> T createLinter(final String parentFolderId) {
        // Builds the linter configuration command for the given parent folder and creates it
        // through the same path as any other asset.
        return createAssetOperation.createAsset(linterConfigService.createLinterConfigCommand(parentFolderId));
    }

    @RequiresPermissions(roles = {ADMIN, USER})
    @Override
    public <T extends AssetRepresentation> T updateAsset(String id, long revisionId, AssetCommand command) {
        return updateAssetOperation.updateAsset(id, revisionId, command);
    }

    @RequiresPermissions(roles = {ADMIN, USER})
    @Override
    public <T extends AssetRepresentation> T updateSqlAssetContent(String id, long revisionId, String content,
                                                                   List<CommentDetailsUpdateRepresentation> commentDetails,
                                                                   CatalogOperationType type) {
        // When the operation reports that the content did not change, the exception is swallowed
        // and null is returned, so a null result means no new revision was written.
        try {
            return updateAssetOperation.updateSqlAssetContent(id, revisionId, content, commentDetails, type);
        } catch (CatalogItemContentUnchangedException e) {
            // do nothing
        }
        return null;
    }

    @RequiresPermissions(roles = {ADMIN, USER})
    @Override
    public ProjectManifestRepresentation updateProjectManifestContent(String id, long revisionId, String content,
                                                                      CatalogOperationType type) {
        // Same unchanged-content rule as updateSqlAssetContent: null tells the caller nothing was
        // saved.
        try {
            return updateAssetOperation.updateProjectManifestAssetContent(id, revisionId, content, type);
        } catch (CatalogItemContentUnchangedException e) {
            // do nothing
        }
        return null;
    }

    @RequiresPermissions(roles = {ADMIN, USER})
    @Override
    public ProjectActionRepresentation updateProjectActionContent(String id, long revisionId, String content,
                                                                  String clientTimezone, CatalogOperationType type) {
        // Same unchanged-content rule again; the client time zone is forwarded to the operation
        // untouched.
        try {
            return updateAssetOperation.updateProjectActionAssetContent(id, revisionId, content, clientTimezone, type);
        } catch (CatalogItemContentUnchangedException e) {
            // do nothing
        }
        return null;
    }

    @RequiresPermissions(roles = {ADMIN, USER})
    @Override
    @Transactional
    public ProjectManifestRepresentation getProjectManifest(final String projectId) {
        return getProjectManifestByProjectId(projectId);
    }

    @RequiresPermissions(roles = {ADMIN, USER})
    @Override
    @Transactional
    public ProjectMetadataRepresentation getProjectMetadata(String id) {
        // Reuses the manifest lookup, so a project without a project.toml manifest fails the same
        // way as getProjectManifest.
        var manifest = getProjectManifestByProjectId(id);
        var metadata = projectManifestMapper.toMetadata(manifest, projectManifestService, connectionInfoClientService);
        var environments = metadata.environments();
        // Drops environments whose connection has no id, keeping only those that point to an
        // existing connection; when the metadata has no environments at all, null is passed on
        // unchanged.
        var existingConnectionEnvironments = environments != null
            ? environments.withEnvironments(environments.environments().stream().filter(
            e -> e.connection().id() != null
        ).toList()) : null;
        return metadata.withEnvironments(existingConnectionEnvironments);
    }

    @Transactional
    @Override
    public <T extends AssetRepresentation> T getAssetById(final String id, boolean checkPermissions) {
        Asset asset = catalogEntityService.getExistingAssetById(entityIdService.fromString(id));
        // The permission check is optional so internal callers can read assets without a current
        // user's rights applying; the mapping happens either way.
        if (checkPermissions) {
            catalogPermissionService.verifyReadAllowed(asset);
        }
        return assetMapper.toDto(asset);
    }

    @Transactional
    @Override
    public <T extends AssetRepresentation> Set<T> getAssetsByIds(final Set<String> ids, final boolean checkPermissions) {
        Set<EntityId> entityIds = ids.stream().map(EntityId::fromString).collect(Collectors.toSet());
        List<Asset> assets = catalogEntityService.getAssetsByIds(entityIds);
        // Every asset is checked before any of them is mapped, so a denial is raised before a
        // partial result is built.
        if (checkPermissions) {
            assets.forEach(catalogPermissionService::verifyReadAllowed);
        }
        // Collected into a HashSet, so input order is lost and representations that compare equal
        // are merged.
        HashSet<T> results = new HashSet<>();
        for (Asset asset : assets) {
            results.add(assetMapper.toDto(asset));
        }
        return results;
    }

    @Override
    @Transactional
    public void incrementExecutionStatsForSqlEntity(String id, Instant executedAt) {
        // Does nothing when the id does not resolve to a SQL entity; otherwise it updates the
        // stats in memory and then writes the entity data back.
        catalogEntityService.getSqlEntityById(entityIdService.fromString(id))
            .ifPresent(e -> {
                e.updateExecutionStats(executedAt);
                catalogRepository.updateEntityData(e);
            });
    }

    @Override
    @Transactional
    public Optional<CatalogPackage> getPackageById(final String id) {
        // Only folders qualify as packages; the folder with this fixed id passes without any
        // ownership or view check, and any other folder needs the current user to own it or to be
        // able to view it.
        return catalogRepository.getEntityById(entityIdService.fromString(id))
            .filter(Folder.class::isInstance)
            .filter(e -> e.getId().getUuid().equalsIgnoreCase("b3fb35f8-209c-44be-a86b-ed96edd41eea")
                || catalogPermissionService.isOwner(userClientService.existingCurrentUser(), e)
                || catalogPermissionService.canView(e.getId().getUuid()))
            .map(pack -> new CatalogPackage(
                pack.getId().getUuid(),
                pack.getName(),
                catalogRepository.<SqlEntity>directChildEntitiesOfType(pack.getId(), "sql_entity").stream()
                    .map(entityMapper::toDto)
                    .toList()
                ));
    }

    @Override
    @Transactional
    public List<String> getProjectPackageIds(final String projectId) {
        // Collects the ids of all child folders of the project, not only direct ones, and puts the
        // project id first, e.g. a project with two subfolders yields three ids with the project
        // first.
        Stream<String> children = catalogRepository.allChildEntityIdsOfType(entityIdService.fromString(projectId),
            "folder").stream().map(EntityId::getUuid);
        return Stream.concat(Stream.of(projectId), children).toList();
    }

    @Override
    @Transactional
    public List<ProjectRepresentation> getVisibleProjects() {

        // Step one keeps only the manifests the current user may view, so a project is listed
        // exactly when its manifest is visible.
        var visibleProjectManifestIds = catalogRepository.getAllAssetIdsByType(List.of("project_manifest")).stream()
            .filter(id -> catalogPermissionService.canView(id.getUuid()))
            .toList();

        // Step two loads those manifests and maps them; each manifest's parent folder is the
        // project folder.
        var manifestEntities = catalogRepository.getEntitiesByIds(visibleProjectManifestIds).stream()
            .<AssetRepresentation>map(assetMapper::toDto)
            .toList();

        // Step three loads all project folders in one query and keys them by uuid, so the lookup
        // below costs no further query per project.
        var projectFolders = catalogRepository.getEntitiesByIds(manifestEntities.stream()
                .map(EntityRepresentation::getParentFolderId)
                .map(EntityId::new)
                .toList()).stream()
            .collect(Collectors.toMap(e -> e.getId().getUuid(), e -> e));

        return manifestEntities.stream()
            .map(manifestEntity -> {
                // Name stays null when the parent folder was not returned, so the project is still
                // listed but without a name.
                String name = null;
                if (!Objects.isNull(projectFolders.get(manifestEntity.getParentFolderId()))) {
                    name = projectFolders.get(manifestEntity.getParentFolderId()).getName();
                }
                return new ProjectRepresentation(manifestEntity.getParentFolderId(), name, manifestEntity.getContent());
            }).toList();
    }

    @Override
    @Transactional
    public Optional<ProjectRepresentation> getProject(final String id) {
        // Empty when the id is not a folder or when that folder is not a project according to
        // asProject.
        return catalogEntityService.getFolderById(entityIdService.fromString(id))
            .flatMap(catalogEntityService::asProject);
    }

    @Override
    @Transactional
    public Optional<ProjectRepresentation> getParentProject(final String id) {
        // Tries the folder itself first; only if it is not a project are its parent folders
        // searched, and the first that is a project in the order allParentFolders returns wins.
        return catalogEntityService.getFolderById(entityIdService.fromString(id))
            .flatMap(catalogEntityService::asProject)
            .or(() -> catalogRepository.allParentFolders(entityIdService.fromString(id)).stream()
                .flatMap(e -> catalogEntityService.asProject(e).stream())
                .findFirst());
    }

    @Override
    @Transactional
    public Optional<String> getAssetName(final String id) {
        // Reads only the name, with no permission check, so it suits display uses where access was
        // settled elsewhere.
        return catalogRepository.getEntityName(entityIdService.fromString(id));
    }

    @RequiresPermissions(roles = {ADMIN, USER})
    @Override
    public WithAffectedEntities<EntityRepresentation> moveEntity(String id, String toFolderId, boolean overwrite) {
        return moveEntityOperation.moveEntity(id, toFolderId, overwrite);
    }

    @RequiresPermissions(roles = {ADMIN, USER})
    @Override
    public WithAffectedEntities<EntityRepresentation> copyEntity(CopyEntityRequest request) {
        return copyEntityOperation.copyEntity(request);
    }

    @RequiresPermissions(roles = {ADMIN, USER})
    @Override
    public void removeEntity(String id, long revisionId) {
        removeEntityOperation.removeEntity(id, revisionId);
    }

    /**
     * Plain delegation, but the one used by getCurrentLiveEditors so that check runs through the
     * cached permission service.
     */
    @Transactional
    @Override
    public boolean canView(String entityId) {
        return catalogPermissionService.canView(entityId);
    }

    @Transactional
    @Override
    public boolean canEditSqlAssetContent(final String userId, final String entityId) {
        // The edit right is checked on the asset's folder, not on the asset, for the given user id
        // rather than the current user.
        EntityId id = entityIdService.fromString(entityId);
        Asset asset = catalogEntityService.getExistingAssetById(id);
        EntityId folderId = asset.getFolderId();
        // Turns a permission denial into false; any other exception from the check still
        // propagates.
        try {
            catalogPermissionService.verifyEditAllowed(userId, folderId);
        } catch (PermissionDeniedException e) {
            return false;
        }
        return true;
    }

    @Override
    @Transactional
    public List<String> getVisibleAssetIds() {
        // Checks all asset ids in one bulk canView call rather than one call per id.
        Set<String> assetIds = catalogRepository.getAllAssetIds().stream().map(EntityId::getUuid).collect(Collectors.toSet());
        return catalogPermissionService.canView(assetIds).stream().toList();
    }

    @Override
    public Set<AssetRepresentation> getVisibleAssetsByIds(Collection<String> assetIds) {
        // Filters by view access first and then loads with checks off, since every id left has
        // already passed canView.
        Set<String> visibleAssets = assetIds.stream().filter(catalogPermissionService::canView).collect(Collectors.toSet());
        return getAssetsByIds(visibleAssets, false);
    }

    @Override
    @Transactional
    public FolderRepresentation getUserPersonalFolderByUsername(final String username) {
        // Looks for an entity named after the user directly under the users folder; null is
        // returned when there is none or when the folder found is not marked as a home folder.
        return catalogRepository.getEntityByName(Folder.USERS_FOLDER_ENTITY_ID, username)
            .map(Folder.class::cast)
            .filter(Folder::getIsUserHomeFolder)
            .map(entityMapper::toDto)
            .orElse(null);
    }

    @RequiresPermissions(roles = {ADMIN, USER})
    @Override
    public FolderRepresentation getUsersHomeFolder() {
        // Uses the current user's username, so the result is null when that user has no home
        // folder.
        var currentUser = userClientService.existingCurrentUser();
        return getUserPersonalFolderByUsername(currentUser.getUsername());
    }

    @Override
    @Transactional
    public void removeUserAssets(final String userId) {
        // Entities are removed before the user's permissions are cleared, so the removal still
        // runs with those permissions in place.
        removeEntityOperation.removeEntitiesByUserId(userId);
        catalogPermissionService.clearPermissionsByUserId(userId);
    }

    @Override
    @Transactional
    public void transferUserAssets(final String userId, final String newUserId, final String username, final String newUsername,
                                   final String triggeredBy) {
        // Assets are moved to the new user first and only then are the old user's permissions
        // cleared.
        transferEntitiesOperation.transferEntities(userId, newUserId, username, newUsername);
        catalogPermissionService.clearPermissionsByUserId(userId);
    }

    @RequiresPermissions(roles = {ADMIN, USER})
    @Override
    @Transactional
    public void validateUserAssetsTransfer(final String userId, final String targetUserId) {
        // Only validates; no entity is moved, so callers run this before transferUserAssets to
        // reject a transfer early.
        transferEntitiesOperation.validate(userId, targetUserId);
    }

    @RequiresPermissions(roles = {ADMIN, USER})
    @Override
    public List<String> getCurrentLiveEditors(String catalogItemId) {
        // Refuses to name collaborators on an item the caller cannot view.
        if (!canView(catalogItemId)) {
            throw new PermissionDeniedException("You cannot view who's working on the file as you have no access to it");
        }
        return autosaveContextProvider.getAllCollaboratorIds(catalogItemId);
    }

    /**
     * Loads every scheduled event in one page (limit Integer.MAX_VALUE, offset 0); the predicate
     * runs on the raw entity before the cast, and events that fail to map are dropped.
     */
    private Stream<ScheduledEventRepresentation> getScheduledEventsAsStream(Predicate<Entity> predicate) {
        return catalogRepository.getAllAssetsByType(List.of("scheduled_event"), Integer.MAX_VALUE, 0)
                .stream()
                .filter(predicate)
                .map(ScheduledEvent.class::cast)
                .map(this::mapSilently)
                .filter(Objects::nonNull);
    }

    /**
     * Logs and returns null on any mapping failure so one broken event does not fail the whole
     * list; the caller filters the nulls out.
     */
    private ScheduledEventRepresentation mapSilently(ScheduledEvent event) {
        try {
            return (ScheduledEventRepresentation) assetMapper.toDto(event);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * The system author short-circuits to a fixed name; any other id must resolve to a user or an
     * IllegalStateException is thrown with the id in its message.
     */
    private String getFullNameByUserId(String userId) {
        if (userId.equals(SYSTEM_AUTHOR)) {
            return "SYSTEM";
        }
        return userClientService.getUser(userId)
                .orElseThrow(() -> new IllegalStateException(
                        "Cannot find user with id '%s'".formatted(userId)))
                .getPersonalData().getFullName();
    }

    /**
     * A project's manifest is its child named project.toml; an entity of that name that is not a
     * ProjectManifest counts as absent, and the empty case goes to checkOptional with the message
     * naming the project id.
     */
    private ProjectManifestRepresentation getProjectManifestByProjectId(final String projectId) {
        return checkOptional(catalogRepository
                .getEntityByName(entityIdService.fromString(projectId), "project.toml")
                .flatMap(a -> a instanceof ProjectManifest pm ? Optional.of(pm) : Optional.empty())
                .map(assetMapper::toDto), "Cannot find project manifest for project with id '%s'"
                .formatted(projectId));
    }

    /**
     * Keeps nulls as nulls: no details give null, no initiator gives a null name and no
     * collaborator list gives a null list, while names go through the shared per-call cache.
     */
    private RevisionDetailsRepresentation toDetailsRepresentation(final RevisionDetails details,
                                                                  final Map<String, String> userIdToNameMapping) {
        if (details == null) {
            return null;
        }

        final String initiatedByName = details.initiatedById() != null
            ? userIdToNameMapping.computeIfAbsent(details.initiatedById(), this::getFullNameByUserId) : null;

        final List<String> collaboratorNames = details.collaboratorIds() != null
            ? details.collaboratorIds().stream().map(id -> userIdToNameMapping.computeIfAbsent(id, this::getFullNameByUserId)).toList()
            : null;

        // Trigger is copied as is; only the user ids are replaced by display names.
        return new RevisionDetailsRepresentation(details.trigger(), initiatedByName, collaboratorNames);
    }

}
