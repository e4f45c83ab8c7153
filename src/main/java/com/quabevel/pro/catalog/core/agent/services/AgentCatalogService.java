package com.quabevel.pro.catalog.core.agent.services;

import com.quabevel.pro.catalog.api.CatalogFqnApplicationService;
import com.quabevel.pro.catalog.api.CatalogFqnRequest;
import com.quabevel.pro.catalog.api.CatalogProjectHubApplicationService;
import com.quabevel.pro.catalog.api.commands.FolderCommand;
import com.quabevel.pro.catalog.api.commands.SqlEntityCommand;
import com.quabevel.pro.catalog.api.event.CatalogAgentChangedNotification;
import com.quabevel.pro.catalog.api.exception.PathNotFoundException;
import com.quabevel.pro.catalog.api.representations.AssetRepresentation;
import com.quabevel.pro.catalog.api.representations.AssetType;
import com.quabevel.pro.catalog.api.representations.CatalogFlatNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.EntityRepresentation;
import com.quabevel.pro.catalog.api.representations.EntityType;
import com.quabevel.pro.catalog.api.representations.FolderRepresentation;
import com.quabevel.pro.catalog.api.representations.FolderType;
import com.quabevel.pro.catalog.api.representations.SqlEntityRepresentation;
import com.quabevel.pro.catalog.core.agent.CatalogWorkspaceConfig;
import com.quabevel.pro.catalog.core.model.Asset;
import com.quabevel.pro.catalog.core.model.CatalogQueryService;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.EntityNode;
import com.quabevel.pro.catalog.core.model.Folder;
import com.quabevel.pro.catalog.core.model.TextualAsset;
import com.quabevel.pro.catalog.core.service.EntityIdService;
import com.quabevel.pro.catalog.core.service.crud.CreateAssetOperation;
import com.quabevel.pro.catalog.core.service.crud.CreateFolderOperation;
import com.quabevel.pro.catalog.core.service.crud.RemoveEntityOperation;
import com.quabevel.pro.catalog.core.service.permission.CatalogPermissionService;
import com.quabevel.pro.catalog.core.service.permission.cache.Cached;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.event.api.EventPublisher;
import com.quabevel.pro.search.api.SearchParams;
import com.quabevel.pro.search.api.SearchService;
import com.quabevel.pro.search.api.representation.SearchResult;
import com.quabevel.pro.search.api.representation.SearchResultEntry;
import com.quabevel.pro.tx.Transactional;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentCatalogService {
    private static final Logger log = LoggerFactory.getLogger(AgentCatalogService.class);
    private static final String PROJECT_HUB_WORKSPACE = "PROJECT_HUB";

    /** Extension of {@code .smdl} files. */
    private static final String SMDL_EXTENSION = ".smdl";

    /** Separator used to reconstruct a relative path while walking a folder subtree. */
    private static final String PATH_SEPARATOR = "/";

    private final CatalogRepository catalogRepository;
    private final EntityIdService entityIdService;
    private final CreateAssetOperation createAssetOperation;
    private final CreateFolderOperation createFolderOperation;
    private final RemoveEntityOperation removeEntityOperation;
    private final CatalogFqnApplicationService fqnService;
    private final SearchService searchService;
    private final UserClientService userClientService;
    private final EventPublisher eventPublisher;
    private final CatalogPermissionService catalogPermissionService;
    private final CatalogProjectHubApplicationService projectHubService;
    private final CatalogQueryService catalogQueryService;

    @Inject
    public AgentCatalogService(
            CatalogRepository catalogRepository,
            EntityIdService entityIdService,
            CreateAssetOperation createAssetOperation,
            CreateFolderOperation createFolderOperation,
            RemoveEntityOperation removeEntityOperation,
            CatalogFqnApplicationService fqnService,
            SearchService searchService,
            UserClientService userClientService,
            EventPublisher eventPublisher,
            @Cached CatalogPermissionService catalogPermissionService,
            CatalogProjectHubApplicationService projectHubService,
            CatalogQueryService catalogQueryService) {
        this.catalogRepository = catalogRepository;
        this.entityIdService = entityIdService;
        this.createAssetOperation = createAssetOperation;
        this.createFolderOperation = createFolderOperation;
        this.removeEntityOperation = removeEntityOperation;
        this.fqnService = fqnService;
        this.searchService = searchService;
        this.userClientService = userClientService;
        this.eventPublisher = eventPublisher;
        this.catalogPermissionService = catalogPermissionService;
        this.projectHubService = projectHubService;
        this.catalogQueryService = catalogQueryService;
    }

    /**
     * Lists entities at the given catalog level.
     *
     * <p>When {@code projectPath} is set, the direct children of the location built by
     * {@code CatalogWorkspaceConfig.buildFqn(...)} are returned. When it is blank, the project folders
     * at the workspace root are listed.</p>
     *
     * <p>{@code PROJECT_HUB} is special-cased: with a blank {@code projectPath} it returns the list of
     * published projects directly (handled by {@link #listProjectHubRootEntities()}).</p>
     */
    public List<CatalogEntity> listEntities(
            String workspace,
            @Nullable String projectPath,
            @Nullable String path,
            CatalogWorkspaceConfig config) {
        // This check runs before the projectPath branch, so an unsupported PROJECT_HUB gives an
        // empty list for both child and root listings.
        if (isProjectHub(workspace) && !config.supportsProjectHub()) {
            return Collections.emptyList();
        }
        // When projectPath is null or blank, path is ignored and the workspace root is listed.
        if (projectPath != null && !projectPath.isBlank()) {
            String fqn = config.buildFqn(workspace, projectPath, path);
            Collection<CatalogFlatNodeRepresentation> children =
                    fqnService.getDirectChildNodesByFqn(CatalogFqnRequest.fqn(fqn));
            // Returning early on null or empty children also avoids a batch FQN lookup with no
            // ids.
            if (children == null || children.isEmpty()) {
                return Collections.emptyList();
            }
            var ids = children.stream().map(CatalogFlatNodeRepresentation::getId).toList();
            Map<String, String> fqnsByIds = fqnService.getFqnsByIds(ids);
            return children.stream()
                    .map(child -> {
                        // A child missing from the batch FQN lookup is dropped rather than given a
                        // built FQN, unlike listRootEntities, which falls back to rootFqn + "/" +
                        // name.
                        String childFqn = fqnsByIds.get(child.getId());
                        if (childFqn == null) {
                            return null;
                        }
                        // Child entries always have an empty description and a null
                        // parentFolderId.
                        return new CatalogEntity(
                                child.getId(),
                                child.getName(),
                                "",
                                child.getEntityType().name(),
                                child.getFolderType() != null ? child.getFolderType().name() : null,
                                null,
                                workspace,
                                config.toAgentFqn(childFqn, workspace, userClientService));
                    })
                    .filter(Objects::nonNull)
                    .toList();
        }
        if (isProjectHub(workspace)) {
            return listProjectHubRootEntities();
        }
        return listRootEntities(workspace, config);
    }

    /**
     * Gives empty when PROJECT_HUB is unsupported, when no node is at the path, or when the caller
     * can neither view nor edit it. Content is set only for a TextualAsset with includeContent;
     * otherwise it is null. The returned fqn is the one from buildFqn, not passed through
     * toAgentFqn.
     */
    public Optional<EntityDetails> getEntityDetails(
            String workspace,
            String projectPath,
            String path,
            boolean includeContent,
            CatalogWorkspaceConfig config) {
        if (isProjectHub(workspace) && !config.supportsProjectHub()) {
            return Optional.empty();
        }
        String fqn = config.buildFqn(workspace, projectPath, path);
        CatalogFlatNodeRepresentation node = getNodeByFqnQuietly(fqn);
        if (node == null) {
            return Optional.empty();
        }
        return getEntityDetailsInternal(node.getId(), true)
                .map(entity -> {
                    CatalogEntity catalogEntity = toDomainCatalogEntity(entity, workspace, fqn);
                    String content = (entity instanceof TextualAsset textualAsset && includeContent)
                            ? textualAsset.getContent()
                            : null;
                    return new EntityDetails(catalogEntity, content);
                });
    }

    /**
     * Target resolved for a delete, handed to a caller-supplied {@code veto} hook before the node is
     * removed.
     */
    public record DeleteTarget(String name, EntityType entityType, List<String> smdlFiles) {}

    /**
     * Result of a delete attempt: the node is not there, the caller refused, or it was removed.
     */
    public record DeleteOutcome(Status status, @Nullable String refusal) {

        /** A delete attempt's result. */
        public enum Status {
            /** No node at the path. */
            NOT_FOUND,
            /** A {@code veto} refused with a {@code refusal} message. */
            REFUSED,
            /** Removed. */
            DELETED
        }

        static DeleteOutcome notFound() {
            return new DeleteOutcome(Status.NOT_FOUND, null);
        }

        static DeleteOutcome refused(String message) {
            return new DeleteOutcome(Status.REFUSED, message);
        }

        static DeleteOutcome deleted() {
            return new DeleteOutcome(Status.DELETED, null);
        }
    }

    /**
     * Resolves the node and removes it, or reports what blocked the attempt.
     *
     * <p>The resolved node is offered to {@code veto} <em>before</em> anything is removed, so callers
     * can refuse a delete by their own rules. A caller that should remove unconditionally passes
     * {@code target -> Optional.empty()}.</p>
     *
     * <p>Covers folders too — {@link RemoveEntityOperation} resolves the node by id.</p>
     */
    public DeleteOutcome deleteCatalogItem(
            String workspace,
            String projectPath,
            String path,
            CatalogWorkspaceConfig config,
            Function<DeleteTarget, Optional<String>> veto) {
        String fqn = config.buildFqn(workspace, projectPath, path);
        CatalogFlatNodeRepresentation node = getNodeByFqnQuietly(fqn);
        if (node == null) {
            return DeleteOutcome.notFound();
        }
        return deleteResolved(node, path, veto);
    }

    /** Loads, vets via {@code veto}, and removes a resolved {@code node} within one transaction. */
    @Transactional
    DeleteOutcome deleteResolved(
            CatalogFlatNodeRepresentation node, String path, Function<DeleteTarget, Optional<String>> veto) {
        // Entity carries the revision id RemoveEntityOperation needs; the representation does not.
        Entity entity = loadEntity(node.getId(), false).orElse(null);
        // Loading with readonly=false needs edit permission, so a caller who can only view the
        // node gets NOT_FOUND, the same outcome as a missing path, and nothing is passed to the
        // veto.
        if (entity == null) {
            return DeleteOutcome.notFound();
        }

        // Only folders need their subtree walked for .smdl files.
        List<String> smdlFiles = node.getEntityType() == EntityType.FOLDER
                ? smdlFilesUnder(node.getId(), stripTrailingSlashes(path))
                : List.of();
        // smdlFiles is empty for non-folders. For folders each entry starts with the caller's path
        // minus trailing slashes, e.g. path "reports/" with "q.smdl" in subfolder "x" gives
        // "reports/x/q.smdl".
        DeleteTarget target = new DeleteTarget(node.getName(), node.getEntityType(), smdlFiles);
        // A present veto message, even an empty one, turns into REFUSED and nothing is removed;
        // only Optional.empty() lets the delete go ahead. The veto runs inside the same
        // transaction as the removal.
        DeleteOutcome refused = veto.apply(target).map(DeleteOutcome::refused).orElse(null);
        if (refused != null) {
            return refused;
        }

        // Non-transactional variant, since this method already runs in a transaction.
        removeEntityOperation.removeEntityNoTx(entity.getId().getUuid(), entity.getRevisionId());
        // The event is published after the removal and inside the same transaction.
        eventPublisher.publish(new CatalogAgentChangedNotification(currentUserId()));
        return DeleteOutcome.deleted();
    }

    /**
     * Whether a file name ends with the {@code .smdl} extension, ignoring surrounding whitespace.
     */
    public static boolean isSmdlName(@Nullable String name) {
        // The extension check is case-sensitive, so "q.SMDL" does not count. Null gives false.
        return name != null && name.trim().endsWith(SMDL_EXTENSION);
    }

    /**
     * Relative paths of the {@code .smdl} files under the folder {@code folderId}, each joined to the
     * folder's <b>relative</b> {@code relativePath}, never the absolute catalog FQN.
     */
    private List<String> smdlFilesUnder(String folderId, String relativePath) {
        // The subtree is indexed once by parent folder uuid, so the recursive walk does a map
        // lookup per folder instead of a query. Nodes with no folder id are never children and are
        // skipped.
        Map<String, List<EntityNode>> childrenByFolderId = new HashMap<>();
        for (EntityNode node : catalogQueryService.getTopDownSubtreeAllAsNodes(entityIdService.fromString(folderId))) {
            if (node.getFolderId() != null) {
                childrenByFolderId
                        .computeIfAbsent(node.getFolderId().getUuid(), k -> new ArrayList<>())
                        .add(node);
            }
        }
        List<String> found = new ArrayList<>();
        collectSmdlFiles(folderId, relativePath, childrenByFolderId, found);
        // The returned list is an unmodifiable copy.
        return List.copyOf(found);
    }

    private static void collectSmdlFiles(
            String folderId, String relativePath, Map<String, List<EntityNode>> childrenByFolderId, List<String> found) {
        // A folder with no entries in the map contributes nothing. Recursion depth equals folder
        // nesting depth, and only non-folder names ending in .smdl are collected.
        for (EntityNode child : childrenByFolderId.getOrDefault(folderId, List.of())) {
            String childPath = relativePath + PATH_SEPARATOR + child.getName();
            if (child.getEntityType() == EntityType.FOLDER) {
                collectSmdlFiles(child.getId().getUuid(), childPath, childrenByFolderId, found);
            } else if (isSmdlName(child.getName())) {
                found.add(childPath);
            }
        }
    }

    /**
     * Examples: "a//" gives "a", "///" gives "", and "" gives "". The path must be non-null, since
     * length() is called on it.
     */
    private static String stripTrailingSlashes(String path) {
        int end = path.length();
        while (end > 0 && path.charAt(end - 1) == '/') {
            end--;
        }
        return path.substring(0, end);
    }

    /**
     * Creates the catalog project at the given path if it does not already exist, or returns the
     * existing project when it does.
     *
     * <p>Idempotent, in contrast to {@link #createCatalogItem}: re-running {@code create_project} on a
     * path that already exists is a no-op rather than an error.</p>
     *
     * <p>The project is created in the current user's personal catalog as a folder of type
     * {@link FolderType#PROJECT}, with any missing intermediate folders created along the way.</p>
     *
     * @return the project and whether this call actually created it
     */
    public ProjectCreationResult createProject(String projectPath, CatalogWorkspaceConfig config) {
        // Projects are always created in the personal catalog.
        String workspace = "PERSONAL";

        // The node is looked up twice: once to decide whether this call creates it, and again
        // after creation to read it. If creation leaves nothing at the path, requireNonNull fails
        // with the project path in its message.
        boolean existed = getNodeByFqnQuietly(config.buildFqn(workspace, projectPath, null)) != null;
        if (!existed) {
            ensureProjectByPath(workspace, projectPath, config);
        }

        String fqn = config.buildFqn(workspace, projectPath, null);
        CatalogFlatNodeRepresentation node = Objects.requireNonNull(
                getNodeByFqnQuietly(fqn), "Project not found after creation: " + projectPath);
        // The change event is published only when this call created the project, so re-running on
        // an existing path publishes nothing.
        if (!existed) {
            eventPublisher.publish(new CatalogAgentChangedNotification(currentUserId()));
        }
        return new ProjectCreationResult(toCatalogEntity(node, workspace, fqn, config), !existed);
    }

    public CatalogEntity createCatalogItem(
            String workspace,
            String projectPath,
            @Nullable String parentPath,
            String name,
            String type,
            @Nullable String content,
            @Nullable String folderType,
            CatalogWorkspaceConfig config) {
        // Fail fast with an actionable message when the project doesn't exist.
        if (getNodeByFqnQuietly(config.buildFqn(workspace, projectPath, null)) == null) {
            // This method never creates the project itself, only missing folders below it.
            throw new QuabevelRuntimeException("Project '%s' not found in %s workspace. Create it first using create_project."
                    .formatted(projectPath, workspace));
        }

        // Resolve the parent folder. When the parent doesn't yet exist, ensure the folder skeleton
        // first (mkdir -p) so a single call can address a nested location relative to the project root.
        String parentFqn = config.buildFqn(workspace, projectPath, parentPath);
        CatalogFlatNodeRepresentation parentNode = getNodeByFqnQuietly(parentFqn);
        if (parentNode == null) {
            // Missing parent segments are created as REGULAR folders. If the parent still does not
            // resolve, this fails with the parent FQN in its message.
            ensureFolderPath(workspace, projectPath, parentPath, config);
            parentNode = Objects.requireNonNull(
                    getNodeByFqnQuietly(parentFqn), "Folder path creation failed: " + parentFqn);
        }
        String parentFolderId = parentNode.getId();

        // A FOLDER is routed to the folder command with its own folder type.
        if ("FOLDER".equalsIgnoreCase(type)) {
            FolderType resolvedType = parseFolderType(folderType);
            FolderRepresentation created = createFolderOperation.createFolder(
                    new FolderCommand(parentFolderId, name, resolvedType));
            eventPublisher.publish(new CatalogAgentChangedNotification(currentUserId()));
            // toCatalogEntity reports every folder as REGULAR, so surface the resolved type instead.
            CatalogEntity base = toCatalogEntity(created, workspace, config);
            return new CatalogEntity(
                    base.id(),
                    base.name(),
                    base.description(),
                    base.entityType(),
                    resolvedType.name(),
                    base.parentFolderId(),
                    base.workspace(),
                    base.fqn());
        }

        // Non-folder entities are assets. Route explicit CSL requests to the matching asset type;
        // anything else falls back to SQL.
        SqlEntityCommand command = new SqlEntityCommand(parentFolderId, name, content != null ? content : "",
                mapToAssetType(type), null);
        SqlEntityRepresentation created = (SqlEntityRepresentation) createAssetOperation.createAsset(command);
        eventPublisher.publish(new CatalogAgentChangedNotification(currentUserId()));
        return toCatalogEntity(created, workspace, config);
    }

    public List<CatalogSearchResult> search(
            String keywords,
            int maxResults,
            List<String> categories,
            CatalogWorkspaceConfig config) {
        // The page is requested before the category and project filters run, so fewer than
        // maxResults results can come back even when more matches exist further down.
        SearchParams searchParams = SearchParams.discoverySearch(keywords, "catalog", 0, maxResults, Collections.emptyList());
        SearchResult result = searchService.search(searchParams);
        List<String> entityIds = result.getEntries().stream().map(SearchResultEntry::getEntityId).toList();
        var unfilteredResults = getEntitiesByIds(entityIds, true);
        // Keys are EntityId, so matchesCategories converts each string hit id with
        // entityIdService.fromString before looking it up.
        var entitiesById = unfilteredResults.stream().collect(Collectors.toMap(Entity::getId, e -> e));

        return result.getEntries().stream()
                .filter(entry -> matchesCategories(entitiesById, entry.getEntityId(), categories))
                .flatMap(entry -> fqnService.getPersonalizedFqnById(entry.getEntityId(), null)
                        .map(fqn -> normalizeFqnForSearch(fqn, config))
                        .filter(this::isWithinProject)
                        .map(fqn -> new CatalogSearchResult(
                                entry.getEntityId(),
                                entry.getTitle(),
                                entry.getDescription(),
                                entry.getDocumentType(),
                                entry.getScore(),
                                fqn))
                        .stream())
                .toList();
    }

    @Transactional
    Collection<Entity> getEntitiesByIds(List<String> ids, boolean readonly) {
        return catalogRepository
                .getEntitiesByIds(ids.stream().map(entityIdService::fromString).toList())
                .stream()
                .filter(e -> (readonly && catalogPermissionService.canView(e.getId().getUuid()))
                        || catalogPermissionService.canEdit(e.getId().getUuid()))
                .toList();
    }

    @Transactional
    Optional<Entity> getEntityDetailsInternal(String id, boolean readonly) {
        return loadEntity(id, readonly);
    }

    private Optional<Entity> loadEntity(String id, boolean readonly) {
        // Same rule as getEntitiesByIds: view access suffices for read-only loads, otherwise edit is needed.
        if (!((readonly && catalogPermissionService.canView(id)) || catalogPermissionService.canEdit(id))) {
            return Optional.empty();
        }
        return catalogRepository.getEntityById(entityIdService.fromString(id));
    }

    /**
     * Returns {@code true} when {@code entityId} should pass the {@code includeTypes} filter.
     *
     * <p>Each {@link SearchService} hit can be {@link Asset} or {@link Folder} (or neither).
     * Selector names are {@code SQL} / {@code CSL}, {@code ASSET}, {@code FOLDER}, {@code PROJECT}
     * and {@code REGULAR_FOLDER}; an empty filter passes everything.</p>
     */
    private boolean matchesCategories(Map<EntityId, Entity> entitiesById, String entityId, List<String> includeTypes) {
        // A null or empty filter passes every hit, including hits whose entity was not loaded
        // because of permissions.
        if (includeTypes == null || includeTypes.isEmpty()) {
            return true;
        }
        Entity entity = entitiesById.get(entityIdService.fromString(entityId));
        // Once a filter is given, a hit whose entity was not loaded (missing, or no view or edit
        // access) never matches.
        if (entity == null) {
            return false;
        }
        return includeTypes.stream().anyMatch(cat -> matchesCategory(entity, cat));
    }

    private static boolean matchesCategory(Entity entity, String category) {
        // Upper-casing with Locale.ROOT keeps matching independent of the default locale. "SQL"
        // and "CSL" both accept either asset type. An unknown name matches nothing, but other
        // names in the list can still match.
        return switch (category.toUpperCase(java.util.Locale.ROOT)) {
            case "ASSET" -> entity instanceof Asset;
            case "SQL", "CSL" -> entity instanceof Asset<?> a
                    && (a.getAssetType() == AssetType.SQL || a.getAssetType() == AssetType.CSL);
            case "FOLDER" -> entity instanceof Folder;
            case "PROJECT" -> entity instanceof Folder f && f.getFolderType() == FolderType.PROJECT;
            case "REGULAR_FOLDER" -> entity instanceof Folder f && f.getFolderType() == FolderType.REGULAR;
            default -> false;
        };
    }

    private String normalizeFqnForSearch(String rawFqn, CatalogWorkspaceConfig config) {
        // A value starting with "@" is taken to be in agent form already and is returned
        // unchanged. Every other value is converted as a PERSONAL FQN. Null or blank values pass
        // through and are then rejected by isWithinProject.
        if (rawFqn == null || rawFqn.isBlank() || rawFqn.startsWith("@")) {
            return rawFqn;
        }
        return config.toAgentFqn(rawFqn, "PERSONAL", userClientService);
    }

    private boolean isWithinProject(String normalizedFqn) {
        if (normalizedFqn == null || normalizedFqn.isBlank()) {
            return false;
        }
        // Each prefix from the second slash onwards is checked as a possible project root. For
        // example "ws/a/proj/q.sql" checks "ws/a", "ws/a/proj" and "ws/a/proj/q.sql", and a value
        // with no slash is rejected.
        int firstSlash = normalizedFqn.indexOf('/');
        if (firstSlash < 0) {
            return false;
        }
        int slash = normalizedFqn.indexOf('/', firstSlash + 1);
        while (true) {
            String rootFqn = slash >= 0 ? normalizedFqn.substring(0, slash) : normalizedFqn;
            CatalogFlatNodeRepresentation rootNode = getNodeByFqnQuietly(rootFqn);
            // Each checked prefix costs one FQN lookup and one entity load, and the root must be
            // a PROJECT folder the caller can view.
            if (rootNode != null && getEntityDetailsInternal(rootNode.getId(), true)
                    .filter(e -> e instanceof Folder f && f.getFolderType() == FolderType.PROJECT)
                    .isPresent()) {
                return true;
            }
            if (slash < 0) {
                return false;
            }
            slash = normalizedFqn.indexOf('/', slash + 1);
        }
    }

    /**
     * Creates the full chain of folders defined by the slash-separated {@code projectName} path,
     * if not already present. For example, {@code "MyProject/sales"} creates two nested folders
     * under the workspace root. The last segment becomes a {@link FolderType#PROJECT} folder.
     *
     * <p>No-op when the project path already exists. Path segments are treated as folder names.</p>
     */
    private void ensureProjectByPath(String workspace, String projectName, CatalogWorkspaceConfig config) {
        if (getNodeByFqnQuietly(config.buildFqn(workspace, projectName, null)) != null) {
            return;
        }

        // Only one leading slash is removed. String.split drops trailing empty strings, so "a/b/"
        // gives ["a", "b"], while "a//b" gives an empty middle segment.
        String normalized = projectName.startsWith("/") ? projectName.substring(1) : projectName;
        String[] segments = normalized.split("/");
        // Building starts from the workspace root id, or from the fixed root folder when
        // workspaces are not supported.
        String parentId = rootId(workspace, config);
        String root = config.workspaceRootFqn(workspace);
        // One trailing slash on the root is removed so that appending "/" + segment does not
        // produce a double slash.
        String wsPrefix = root.endsWith("/") ? root.substring(0, root.length() - 1) : root;
        StringBuilder currentFqn = new StringBuilder(wsPrefix);
    
        for (int i = 0; i < segments.length; i++) {
            currentFqn.append("/").append(segments[i]);
            CatalogFlatNodeRepresentation existing = getNodeByFqnQuietly(currentFqn.toString());
            if (existing != null) {
                parentId = existing.getId();
            } else {
                // Only the last segment is created as PROJECT, and only if it is missing. Existing
                // folders along the path are reused with whatever type they already have.
                FolderType type = (i == segments.length - 1) ? FolderType.PROJECT : FolderType.REGULAR;
                FolderRepresentation created = createFolderOperation.createFolder(
                        new FolderCommand(parentId, segments[i], type));
                parentId = created.getId();
            }
        }
    }

    /**
     * Ensures the folder skeleton at {@code relativePath} under the project root exists, creating any
     * missing intermediate folders ({@code mkdir -p}). A null/blank path is a no-op (the parent is the
     * project root itself). Each newly-created segment is a {@link FolderType#REGULAR} folder —
     * intermediate path segments are plain folders; only the project root carries
     * {@link FolderType#PROJECT}, created earlier by {@link #ensureProjectByPath}.
     *
     * <p>A leading slash on the path is tolerated. Segments are treated literally as folder names.</p>
     */
    private void ensureFolderPath(String workspace, String projectName, @Nullable String relativePath, CatalogWorkspaceConfig config) {
        if (relativePath == null || relativePath.isBlank()) {
            return;
        }
    
        String projectFqn = config.buildFqn(workspace, projectName, null);
        // The project must already exist; a missing project raises NullPointerException naming it.
        CatalogFlatNodeRepresentation projectNode = Objects.requireNonNull(
                getNodeByFqnQuietly(projectFqn), "Project not found: " + projectName);
        String parentId = projectNode.getId();
    
        String normalized = relativePath.startsWith("/") ? relativePath.substring(1) : relativePath;
        String[] segments = normalized.split("/");
        StringBuilder currentRelPath = new StringBuilder();
    
        for (String segment : segments) {
            // The relative path grows as "/a", then "/a/b", and so on; each prefix is resolved
            // through buildFqn against the project.
            currentRelPath.append("/").append(segment);
            CatalogFlatNodeRepresentation existing =
                    getNodeByFqnQuietly(config.buildFqn(workspace, projectName, currentRelPath.toString()));
            if (existing != null) {
                parentId = existing.getId();
            } else {
                FolderRepresentation created =
                        createFolderOperation.createFolder(new FolderCommand(parentId, segment, FolderType.REGULAR));
                parentId = created.getId();
            }
        }
    }

    /**
     * Resolve a catalog node by FQN without throwing: returns the node when present, {@code null}
     * when not found, and logs the not-found case at debug level (it's expected, not an error).
     */
    private CatalogFlatNodeRepresentation getNodeByFqnQuietly(String fqn) {
        // Only PathNotFoundException is turned into null; any other failure from the FQN service
        // propagates. A null from the service is returned as null too.
        try {
            return fqnService.getCatalogNodeByFqn(CatalogFqnRequest.fqn(fqn));
        } catch (PathNotFoundException e) {
            if (log.isDebugEnabled()) {
                log.debug("Node not found: {}", fqn, e);
            }
            return null;
        }
    }

    /**
     * Returns the virtual PROJECT_HUB root: one entry per published project the caller can view,
     * as reported by {@link CatalogProjectHubApplicationService}.
     *
     * <p>Each top-level entry's {@code fqn} is {@code "@Project Hub/" + packageName}.</p>
     */
    private List<CatalogEntity> listProjectHubRootEntities() {
        // Entries have an empty description and a null parentFolderId. The FQN uses packageName,
        // not the display name.
        return projectHubService.listViewablePublishedProjects().stream()
                .map(published -> new CatalogEntity(
                        published.id(),
                        published.name(),
                        "",
                        "FOLDER",
                        FolderType.PUBLISHED_PROJECT.name(),
                        null,
                        PROJECT_HUB_WORKSPACE,
                        "@Project Hub/" + published.packageName()))
                .toList();
    }

    /**
     * Matching ignores case, so "project_hub" also counts as the hub.
     */
    private static boolean isProjectHub(String workspace) {
        return PROJECT_HUB_WORKSPACE.equalsIgnoreCase(workspace);
    }

    /**
     * Lists the project folders directly under the workspace root, resolved via
     * {@code CatalogWorkspaceConfig.workspaceRootFqn(String)} and the FQN service.
     */
    private List<CatalogEntity> listRootEntities(String workspace, CatalogWorkspaceConfig config) {
        String rootFqn = config.workspaceRootFqn(workspace);
        Collection<CatalogFlatNodeRepresentation> children =
                fqnService.getDirectChildNodesByFqn(CatalogFqnRequest.fqn(rootFqn));
        Map<String, String> fqnsByIds = fqnService.getFqnsByIds(
                children.stream().map(CatalogFlatNodeRepresentation::getId).toList());
        return children.stream()
                .map(child -> toCatalogEntity(
                        child, workspace, fqnsByIds.getOrDefault(child.getId(), rootFqn + "/" + child.getName()), config))
                .filter(e -> "PROJECT".equals(e.folderType()))
                .toList();
    }

    /**
     * Maps a catalog node to a {@link CatalogEntity}, with its FQN converted to the agent-facing form.
     *
     * <p>The {@code folderType} field is {@code null} for nodes without a folder type.</p>
     */
    private CatalogEntity toCatalogEntity(CatalogFlatNodeRepresentation entity, String workspace, String fqn, CatalogWorkspaceConfig config) {
        // The description is the asset type title, or empty for non-assets.
        String description = (entity.getAssetType() != null) ? entity.getAssetType().getTitle() : "";
        String folderType = (entity.getFolderType() != null) ? entity.getFolderType().name() : null;
        return new CatalogEntity(
                entity.getId(),
                entity.getName(),
                description,
                entity.getEntityType().name(),
                folderType,
                null,
                workspace,
                config.toAgentFqn(fqn, workspace, userClientService));
    }

    /**
     * Every folder is reported as REGULAR here, whatever its real type. The FQN is fetched per
     * entity, and an entity with no FQN raises IllegalStateException.
     */
    private CatalogEntity toCatalogEntity(EntityRepresentation entity, String workspace, CatalogWorkspaceConfig config) {
        String description = "";
        String folderType = null;
        if (entity instanceof AssetRepresentation) {
            description = ((AssetRepresentation) entity).getAssetType().getTitle();
        } else if (entity instanceof FolderRepresentation) {
            folderType = FolderType.REGULAR.name();
        }
        return new CatalogEntity(
                entity.getId(),
                entity.getName(),
                description,
                entity.getEntityType().name(),
                folderType,
                entity.getParentFolderId(),
                workspace,
                config.toAgentFqn(fqnService.getPersonalizedFqnById(entity.getId(), null)
                        .orElseThrow(() -> new IllegalStateException("Failed to compute FQN for entity %s".formatted(entity.getId()))),
                        workspace,
                        userClientService));
    }

    /**
     * The fqn is used exactly as given. A folder with no type is reported as REGULAR.
     */
    private static CatalogEntity toDomainCatalogEntity(Entity entity, String workspace, String fqn) {
        String entityId = entity.getId().getUuid();
        String description = "";
        String folderType = null;
        if (entity instanceof Asset<?> asset) {
            description = asset.getAssetType().getTitle();
        } else if (entity instanceof Folder folder) {
            folderType = folder.getFolderType() != null ? folder.getFolderType().name() : FolderType.REGULAR.name();
        }
        String parentId = entity.getFolderId() != null ? entity.getFolderId().getUuid() : null;
        return new CatalogEntity(
                entityId,
                entity.getName(),
                description,
                entity.getEntityType().name(),
                folderType,
                parentId,
                workspace,
                fqn);
    }

    /**
     * The current user's id, for tagging {@link CatalogAgentChangedNotification}.
     */
    private String currentUserId() {
        return userClientService.existingCurrentUserId();
    }

    /** Map the agent-facing entity-type string to an {@link AssetType}. SQL is the fallback. */
    private static AssetType mapToAssetType(String entityType) {
        if (entityType == null) {
            return AssetType.SQL;
        }
        // "CSL" and "CYNERIX_SCRIPT" map to CSL, ignoring case; every other value, including
        // unknown ones, maps to SQL.
        return switch (entityType.toUpperCase(java.util.Locale.ROOT)) {
            case "CSL", "CYNERIX_SCRIPT" -> AssetType.CSL;
            default -> AssetType.SQL;
        };
    }

    /**
     * Resolve an optional folder-type string to a {@link FolderType}. Defaults to
     * {@link FolderType#REGULAR} for null/blank/unrecognized values — a plain user folder.
     */
    private static FolderType parseFolderType(String folderType) {
        if (folderType == null || "REGULAR".equalsIgnoreCase(folderType)) {
            return FolderType.REGULAR;
        }
        // A blank value reaches the default branch and gives REGULAR. Only PROJECT, USER_HOME and
        // SCHEDULED_EVENTS are recognized, so any other folder type name also becomes REGULAR.
        return switch (folderType.toUpperCase(java.util.Locale.ROOT)) {
            case "PROJECT" -> FolderType.PROJECT;
            case "USER_HOME" -> FolderType.USER_HOME;
            case "SCHEDULED_EVENTS" -> FolderType.SCHEDULED_EVENTS;
            default -> FolderType.REGULAR;
        };
    }

    private String rootId(String workspace, CatalogWorkspaceConfig config) {
        // Without workspaces the parent is the fixed root folder id. Otherwise the workspace root
        // must resolve: a null node fails here, and a PathNotFoundException from the lookup
        // propagates, because this path does not go through getNodeByFqnQuietly.
        if (!config.supportsWorkspaces()) {
            return Folder.ROOT_FOLDER_ENTITY_ID.getUuid();
        }
        var rootNode = Objects.requireNonNull(
                fqnService.getCatalogNodeByFqn(CatalogFqnRequest.fqn(config.workspaceRootFqn(workspace))),
                "Root catalog node not found for workspace: %s".formatted(workspace));
        return rootNode.getId();
    }

    /** Metadata representation for an entity — no content. */
    public record CatalogEntity(
            String id,
            String name,
            String description,
            String entityType,
            @Nullable String folderType,
            String parentFolderId,
            String workspace,
            String fqn) {
    }

    /**
     * Projection for search hits. The {@code entityId} is the catalog asset / folder id.
     */
    public record CatalogSearchResult(
            String entityId,
            String title,
            String description,
            String entityType,
            float score,
            String fqn) {
    }

    /** Outcome of {@link #createProject}: the project entity plus whether this call created it (false when it already existed). */
    public record ProjectCreationResult(CatalogEntity entity, boolean created) {
    }

    /** Entity metadata plus optional content. */
    public record EntityDetails(CatalogEntity entity, String content) {
    }
}
