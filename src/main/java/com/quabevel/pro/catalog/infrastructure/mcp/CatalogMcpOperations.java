/*
 * Translates MCP tool calls on slash-separated catalog paths into calls on the catalog, FQN,
 * audit, project hub, folder and user services, and returns CatalogMcpNodes listings and entities.
 * Each operation first normalizes and validates the path and resolves it to a flat catalog node.
 * It then applies the CatalogMcpRules checks and only after that reads or writes, adding audit
 * timestamps and the revision id to the result. Writes take the caller's revision, and a
 * ConcurrentModificationException from the catalog becomes a business-rule error that names the
 * current revision when it can be read. @Project Hub paths are read-only, and asset content
 * returned to callers is cut to the McpLimits byte window.
 */
package com.quabevel.pro.catalog.infrastructure.mcp;

import com.quabevel.mcp.api.McpLimits;
import com.quabevel.mcp.api.McpUserException;
import com.quabevel.pro.catalog.api.CatalogApplicationService;
import com.quabevel.pro.catalog.api.CatalogAuditApplicationService;
import com.quabevel.pro.catalog.api.CatalogFolderApplicationService;
import com.quabevel.pro.catalog.api.CatalogFqnApplicationService;
import com.quabevel.pro.catalog.api.CatalogFqnRequest;
import com.quabevel.pro.catalog.api.CatalogFqnWorkspaceService;
import com.quabevel.pro.catalog.api.CatalogProjectHubApplicationService;
import com.quabevel.pro.catalog.api.commands.FolderCommand;
import com.quabevel.pro.catalog.api.commands.SqlEntityCommand;
import com.quabevel.pro.catalog.api.exception.PathNotFoundException;
import com.quabevel.pro.catalog.api.representations.AssetRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogFlatNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.EntityAuditInfoRepresentation;
import com.quabevel.pro.catalog.api.representations.EntityType;
import com.quabevel.pro.catalog.api.representations.FolderRepresentation;
import com.quabevel.pro.catalog.api.representations.FolderType;
import com.quabevel.pro.catalog.api.representations.SqlEntityRepresentation;
import com.quabevel.pro.catalog.api.representations.projecthub.PublishedProjectRepresentation;
import com.quabevel.pro.catalog.core.service.Messages;
import com.quabevel.pro.catalog.core.service.SqlAssetTypeDetector;
import com.quabevel.pro.catalog.core.service.projecthub.PublishedProjectVersionComparator;
import com.quabevel.pro.common.exceptions.BusinessRuleViolatedException;
import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.user.api.UserClientService;
import com.quabevel.pro.user.api.representations.UserRepresentation;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Collection;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CatalogMcpOperations {
    private static final Logger log = LoggerFactory.getLogger(CatalogMcpOperations.class);
    private static final String SEP = CatalogMcpRules.PATH_SEPARATOR;
    /**
     * A UTF-8 continuation byte has the bit pattern 10xxxxxx, so masking the top two bits and
     * comparing with 10 identifies one; utf8Boundary uses this pair to step back off such bytes.
     */
    private static final int UTF8_CONTINUATION_MASK = 0b1100_0000;
    private static final int UTF8_CONTINUATION_BITS = 0b1000_0000;

    private final CatalogApplicationService catalogService;
    private final CatalogFqnApplicationService fqnService;
    private final CatalogAuditApplicationService auditService;
    private final CatalogProjectHubApplicationService projectHubService;
    private final CatalogFolderApplicationService folderService;
    private final UserClientService userClientService;
    private final SqlAssetTypeDetector assetTypeDetector;
    /**
     * Limits are looked up through the provider at each use, so the byte window is read per call
     * rather than fixed at construction.
     */
    private final Provider<McpLimits> limits;

    @Inject
    CatalogMcpOperations(
        CatalogApplicationService catalogService,
        CatalogFqnApplicationService fqnService,
        CatalogAuditApplicationService auditService,
        CatalogProjectHubApplicationService projectHubService,
        CatalogFolderApplicationService folderService,
        UserClientService userClientService,
        SqlAssetTypeDetector assetTypeDetector,
        Provider<McpLimits> limits
    ) {
        this.catalogService = catalogService;
        this.fqnService = fqnService;
        this.auditService = auditService;
        this.projectHubService = projectHubService;
        this.folderService = folderService;
        this.userClientService = userClientService;
        this.assetTypeDetector = assetTypeDetector;
        this.limits = limits;
    }

    CatalogMcpNodes.Listing list(String path, @Nullable String projectVersion) {
        String normalizedPath = normalize(path);
        String version = versionForPath(normalizedPath, projectVersion);
        if ("@Project Hub".equals(normalizedPath)) {
            return projectHubPackages();
        }
        CatalogFqnRequest request = CatalogFqnRequest.fqn(normalizedPath).withProjectVersion(version);
        // The @Personal root goes through personalRootChildren, so a user without a home folder
        // gets an empty listing instead of a not-found error.
        Collection<CatalogFlatNodeRepresentation> children = "@Personal".equals(normalizedPath)
            ? personalRootChildren(request)
            : children(request);
        // Audit infos are fetched in one batch for all child ids; a child missing from the
        // returned map gets null created and updated times.
        Map<String, EntityAuditInfoRepresentation> audits = auditService.actualEntityAuditInfos(
            children.stream().map(CatalogFlatNodeRepresentation::getId).toList()
        );
        List<CatalogMcpNodes.Node> nodes = children.stream()
            .map(node -> {
                Optional<EntityAuditInfoRepresentation> audit = Optional.ofNullable(audits.get(node.getId()));
                // Folders are typed by folder type and assets by asset type plus name; each child
                // path appends the child name to the listed path.
                return new CatalogMcpNodes.Node(
                    node.getName(),
                    normalizedPath + SEP + node.getName(),
                    node.getEntityType() == EntityType.FOLDER
                        ? CatalogMcpNodes.typeOf(node.getFolderType())
                        : CatalogMcpNodes.typeOf(node.getAssetType(), node.getName()),
                    audit.map(EntityAuditInfoRepresentation::getCreatedAt).orElse(null),
                    audit.map(EntityAuditInfoRepresentation::getUpdatedAt).orElse(null),
                    node.getRevisionId()
                );
            })
            .toList();
        return new CatalogMcpNodes.Listing(nodes);
    }

    CatalogMcpNodes.Entity get(String path, @Nullable String projectVersion) {
        String normalizedPath = normalize(path);
        CatalogFqnRequest request = CatalogFqnRequest.fqn(normalizedPath).withProjectVersion(
            versionForPath(normalizedPath, projectVersion)
        );
        CatalogFlatNodeRepresentation node = node(request);
        if (node.getEntityType() == EntityType.FOLDER) {
            long revision = node.getRevisionId();
            return projectHubPackage(normalizedPath, node, revision)
                .orElseGet(() -> folder(
                    node.getId(), node.getName(), normalizedPath, node.getFolderType(), revision, null
                ));
        }
        AssetRepresentation asset = fqnService.getAssetByFqn(request);
        return asset(asset, normalizedPath, assetData(asset));
    }

    private CatalogMcpNodes.Listing projectHubPackages() {
        Comparator<String> oldestFirst = PublishedProjectVersionComparator::compareVersions;
        List<CatalogMcpNodes.Node> nodes = projectHubService.listViewablePublishedProjects().stream()
            .sorted(Comparator.comparing(PublishedProjectRepresentation::packageName, String.CASE_INSENSITIVE_ORDER))
            .map(published -> new CatalogMcpNodes.Node(
                published.packageName(),
                "@Project Hub" + SEP + published.packageName(),
                CatalogMcpNodes.typeOf(FolderType.PROJECT),
                null,
                null,
                null,
                published.versionInfo().keySet().stream().sorted(oldestFirst.reversed()).toList(),
                published.latestVersion()
            ))
            .toList();
        return new CatalogMcpNodes.Listing(nodes);
    }

    private Optional<CatalogMcpNodes.Entity> projectHubPackage(
        String path, CatalogFlatNodeRepresentation node, long revision
    ) {
        if (!CatalogFqnWorkspaceService.isProjectHubPath(path) || node.getFolderType() != FolderType.PROJECT) {
            return Optional.empty();
        }
        // The package name is the rest of the path after the hub prefix and its separator, e.g.
        // @Project Hub/sales gives sales.
        String packageName = path.substring("@Project Hub".length() + SEP.length());
        // The entity takes its name from the published package and its version field from the
        // catalog node's own name.
        return projectHubService.getPublishedProjectByPackageName(packageName)
            .map(published -> folder(
                node.getId(), published.packageName(), path, node.getFolderType(), revision, node.getName()
            ));
    }

    /**
     * Returns the requested version only for hub paths. A blank version means none, and a version
     * on any other workspace is rejected rather than ignored.
     */
    @Nullable
    private static String versionForPath(String normalizedPath, @Nullable String projectVersion) {
        if (CommonStringUtils.isBlank(projectVersion)) {
            return null;
        }
        if (!CatalogFqnWorkspaceService.isProjectHubPath(normalizedPath)) {
            throw CatalogMcpRules.rule("project_version applies only to @Project Hub paths; omit it for other workspaces");
        }
        return projectVersion;
    }

    /**
     * Creates a folder of the given type under an existing parent folder. The name is validated
     * before any lookup, and the returned path uses the name as stored by the service.
     */
    CatalogMcpNodes.Entity createFolder(String parentPath, String name, FolderType folderType) {
        CatalogMcpRules.validateName(name);
        String normalizedParent = normalize(parentPath);
        CatalogMcpRules.requireNotProjectHub(normalizedParent);
        CatalogFlatNodeRepresentation parent = resolveParentFolder(normalizedParent);
        FolderRepresentation folder = catalogService.createFolder(new FolderCommand(parent.getId(), name, folderType));
        return folder(
            folder.getId(), folder.getName(), normalizedParent + SEP + folder.getName(), folderType,
            folder.getRevisionId(), null
        );
    }

    /**
     * Creates an asset whose type is detected from its content. Blank content is refused before
     * the size check, and the returned entity carries no content data.
     */
    CatalogMcpNodes.Entity createAsset(String parentPath, String name, String content) {
        CatalogMcpRules.validateName(name);
        if (CommonStringUtils.isBlank(content)) {
            throw CatalogMcpRules.rule("Content is required");
        }
        CatalogMcpRules.validateContentSize(content);
        String normalizedParent = normalize(parentPath);
        CatalogMcpRules.requireNotProjectHub(normalizedParent);
        CatalogFlatNodeRepresentation parent = resolveParentFolder(normalizedParent);
        SqlEntityCommand command = new SqlEntityCommand(
            parent.getId(), name, content, assetTypeDetector.detect(content), null
        );
        // The result is read as a SqlEntityRepresentation so its stored name can build the
        // returned path.
        SqlEntityRepresentation created = (SqlEntityRepresentation) catalogService.createAsset(command);
        return asset(created, normalizedParent + SEP + created.getName(), null);
    }

    /**
     * Renames a folder against the caller's revision; its parent and type stay as they are.
     */
    CatalogMcpNodes.Entity updateFolder(String path, long revision, String name) {
        CatalogMcpRules.validateName(name);
        String normalizedPath = normalize(path);
        CatalogMcpRules.requireNotProjectHub(normalizedPath);
        // A normalized path without a separator, such as @Shared, is a workspace root.
        if (!normalizedPath.contains(SEP)) {
            throw CatalogMcpRules.rule("A workspace root folder cannot be renamed");
        }
        CatalogFlatNodeRepresentation node = node(CatalogFqnRequest.fqn(normalizedPath));
        CatalogMcpRules.requireFolder(node);
        FolderRepresentation current = catalogService.getFolderById(node.getId()); // keep current parent and type, rename only
        FolderCommand command = new FolderCommand(current.getParentFolderId(), name, node.getFolderType());
        try {
            // Only the last path segment changes in the returned path, via siblingPath.
            FolderRepresentation updated = catalogService.updateFolder(node.getId(), revision, command);
            return folder(
                updated.getId(), updated.getName(), siblingPath(normalizedPath, updated.getName()),
                node.getFolderType(), updated.getRevisionId(), null
            );
        } catch (ConcurrentModificationException e) {
            throw staleRevision(node.getId(), e);
        }
    }

    /**
     * Updates an asset's name, content or both, and a blank argument keeps the stored value.
     * Inputs are validated before any lookup, and only assets read back as SQL entities are
     * accepted.
     */
    CatalogMcpNodes.Entity updateAsset(String path, long revision, @Nullable String name, @Nullable String content) {
        if (CommonStringUtils.isBlank(name) && CommonStringUtils.isBlank(content)) {
            throw CatalogMcpRules.rule("Nothing to update: provide a new name and/or content");
        }
        if (!CommonStringUtils.isBlank(name)) {
            CatalogMcpRules.validateName(name);
        }
        if (!CommonStringUtils.isBlank(content)) {
            CatalogMcpRules.validateContentSize(content);
        }
        String normalizedPath = normalize(path);
        CatalogMcpRules.requireNotProjectHub(normalizedPath);
        CatalogFlatNodeRepresentation node = node(CatalogFqnRequest.fqn(normalizedPath));
        CatalogMcpRules.requireAsset(node);
        AssetRepresentation current = catalogService.getAssetById(node.getId());
        if (!(current instanceof SqlEntityRepresentation sqlEntity)) {
            throw CatalogMcpRules.rule("Only SQL and CynerixScript assets can be updated");
        }
        // Only checked when new content is given; a rename alone sends the full stored content
        // back, not a window of it.
        if (!CommonStringUtils.isBlank(content)) {
            requireNotTruncatedWriteBack(sqlEntity.getContent(), content);
        }
        String newName = CommonStringUtils.isBlank(name) ? sqlEntity.getName() : name;
        String newContent = CommonStringUtils.isBlank(content) ? sqlEntity.getContent() : content;
        // The parent folder is kept so the asset does not move, and the type is detected again
        // from the final content, so a content change can change the type.
        SqlEntityCommand command = new SqlEntityCommand(
            sqlEntity.getParentFolderId(), newName, newContent, assetTypeDetector.detect(newContent), null
        );
        try {
            SqlEntityRepresentation updated =
                (SqlEntityRepresentation) catalogService.updateAsset(node.getId(), revision, command);
            return asset(updated, siblingPath(normalizedPath, updated.getName()), null);
        } catch (ConcurrentModificationException e) {
            throw staleRevision(node.getId(), e);
        }
    }

    /**
     * Deletes only an empty folder. The child check runs before the revisioned removal, so a
     * folder with children is refused whatever revision is passed.
     */
    void deleteFolder(String path, long revision) {
        String normalizedPath = normalize(path);
        CatalogMcpRules.requireNotProjectHub(normalizedPath);
        CatalogFlatNodeRepresentation node = node(CatalogFqnRequest.fqn(normalizedPath));
        CatalogMcpRules.requireFolder(node);
        if (catalogService.hasChildren(node.getId())) {
            throw CatalogMcpRules.rule("Folder is not empty");
        }
        remove(node, revision);
    }

    /**
     * Deletes an asset by path; any entity type other than FOLDER passes requireAsset.
     */
    void deleteAsset(String path, long revision) {
        String normalizedPath = normalize(path);
        CatalogMcpRules.requireNotProjectHub(normalizedPath);
        CatalogFlatNodeRepresentation node = node(CatalogFqnRequest.fqn(normalizedPath));
        CatalogMcpRules.requireAsset(node);
        remove(node, revision);
    }

    /** A stale caller revision surfaces as a business rule violation. */
    private void remove(CatalogFlatNodeRepresentation node, long revision) {
        try {
            catalogService.removeEntity(node.getId(), revision);
        } catch (ConcurrentModificationException e) {
            throw staleRevision(node.getId(), e);
        }
    }

    private String normalize(String path) {
        if (CommonStringUtils.isBlank(path) || SEP.equals(path)) {
            throw CatalogMcpRules.rule("Path can not be empty");
        }
        if (!fqnService.isWorkspacePrefixPresent(CatalogFqnRequest.fqn(path))) {
            throw CatalogMcpRules.rule("Path must start with a valid workspace prefix");
        }
        String trimmed = path.endsWith(SEP) ? path.substring(0, path.length() - 1) : path;
        return trimmed.startsWith(SEP) || trimmed.startsWith("@")
            ? trimmed : SEP + trimmed;
    }

    /**
     * Rejects a body identical to the truncated start of stored content that exceeds the byte limit. It is checked before
     * the update, so the caller keeps a valid revision and can retry with the real content.
     */
    private void requireNotTruncatedWriteBack(@Nullable String stored, String content) {
        if (stored == null) {
            return;
        }
        // Sizes are compared in UTF-8 bytes, the same unit assetData used to cut the window, so
        // the rebuilt prefix matches what get returned under the current limit.
        byte[] storedBytes = stored.getBytes(StandardCharsets.UTF_8);
        int maxBytes = limits.get().maxBytes();
        // Stored content within the limit was never windowed, so a body equal to it is an ordinary
        // write.
        if (storedBytes.length > maxBytes && content.equals(truncatedStart(storedBytes, maxBytes))) {
            throw CatalogMcpRules.rule(Messages.mcpTruncatedContentWriteBack(storedBytes.length));
        }
    }

    private CatalogFlatNodeRepresentation resolveParentFolder(String normalizedPath) {
        if ("@Shared".equals(normalizedPath)) {
            throw new McpUserException("Items can't be created at the @Shared root");
        }
        CatalogFlatNodeRepresentation node = "@Personal".equals(normalizedPath)
            ? personalRoot()
            : node(CatalogFqnRequest.fqn(normalizedPath));
        if (node.getEntityType() != EntityType.FOLDER) {
            throw CatalogMcpRules.rule("Parent path must be a folder");
        }
        return node;
    }

    private CatalogFlatNodeRepresentation personalRoot() {
        CatalogFqnRequest request = CatalogFqnRequest.fqn("@Personal");
        try {
            return fqnService.getCatalogNodeByFqn(request);
        } catch (PathNotFoundException e) {
            if (!initializeHomeFolder()) {
                throw new McpUserException(
                    "You have no personal workspace, so nothing can be created in @Personal", e
                );
            }
            return node(request);
        }
    }

    /**
     * Consumer users get false without the folder service being called. For other users the result
     * is what initializeUserHomeFolderIfMissing reports, and the username is trimmed first.
     */
    private boolean initializeHomeFolder() {
        UserRepresentation user = userClientService.existingCurrentUser();
        return !user.isConsumer() && folderService.initializeUserHomeFolderIfMissing(
            user.getUniqueId(), user.getUsername().trim()
        );
    }

    /**
     * Looks up a single node; a not-found for exactly this FQN becomes a user error.
     */
    private CatalogFlatNodeRepresentation node(CatalogFqnRequest request) {
        return reportingMissingPath(request.fqn(), () -> fqnService.getCatalogNodeByFqn(request));
    }

    /**
     * Lists direct children and reports a missing parent the same way node does.
     */
    private Collection<CatalogFlatNodeRepresentation> children(CatalogFqnRequest request) {
        return reportingMissingPath(request.fqn(), () -> fqnService.getDirectChildNodesByFqn(request));
    }

    /**
     * {@code @Personal} lists empty instead of failing while the home folder has not been created yet.
     */
    private Collection<CatalogFlatNodeRepresentation> personalRootChildren(CatalogFqnRequest request) {
        try {
            return fqnService.getDirectChildNodesByFqn(request);
        } catch (PathNotFoundException e) {
            log.debug("No personal home folder yet for {}", request.fqn(), e);
            return List.of();
        }
    }

    /**
     * Turns a {@code PathNotFoundException} whose message is the queried FQN into a user error; any other
     * {@code PathNotFoundException} keeps propagating.
     */
    private static <T> T reportingMissingPath(String path, Supplier<T> lookup) {
        try {
            return lookup.get();
        } catch (PathNotFoundException e) {
            // Only a message equal to the queried FQN counts as this path being missing; any other
            // not-found is rethrown unchanged.
            if (path.equals(e.getMessage())) {
                throw new McpUserException(Messages.mcpPathNotFound(path), e);
            }
            throw e;
        }
    }

    private static String siblingPath(String path, String newName) {
        return path.substring(0, path.lastIndexOf(SEP)) + SEP + newName;
    }

    /**
     * Builds a folder entity with no content data. Audit times come from a per-entity lookup and
     * are null when there is no audit info, and a version is passed only for project hub packages.
     */
    private CatalogMcpNodes.Entity folder(
        String id, String name, String path, FolderType folderType, long revision, @Nullable String version
    ) {
        Optional<EntityAuditInfoRepresentation> audit = audit(id);
        return new CatalogMcpNodes.Entity(
            name,
            path,
            CatalogMcpNodes.typeOf(folderType),
            null,
            audit.map(EntityAuditInfoRepresentation::getCreatedAt).orElse(null),
            audit.map(EntityAuditInfoRepresentation::getUpdatedAt).orElse(null),
            revision,
            version
        );
    }

    /**
     * Builds an asset entity; writes pass null data, and get passes the windowed content.
     */
    private CatalogMcpNodes.Entity asset(
        AssetRepresentation asset, String path, @Nullable CatalogMcpNodes.AssetData data
    ) {
        Optional<EntityAuditInfoRepresentation> audit = audit(asset.getId());
        return new CatalogMcpNodes.Entity(
            asset.getName(),
            path,
            CatalogMcpNodes.typeOf(asset.getAssetType(), asset.getName()),
            data,
            audit.map(EntityAuditInfoRepresentation::getCreatedAt).orElse(null),
            audit.map(EntityAuditInfoRepresentation::getUpdatedAt).orElse(null),
            asset.getRevisionId()
        );
    }

    /**
     * SQL content, cut to the {@code maxBytes} limit on a character boundary when it is longer; {@code null} for other
     * asset types.
     */
    @Nullable
    private CatalogMcpNodes.AssetData assetData(AssetRepresentation asset) {
        // Assets that are not SQL entities carry no content data.
        if (!(asset instanceof SqlEntityRepresentation sqlEntity)) {
            return null;
        }
        String content = sqlEntity.getContent();
        if (content == null) {
            // A SQL-family asset without a body has no content to window.
            return new CatalogMcpNodes.AssetData(null, false, null);
        }
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        int maxBytes = limits.get().maxBytes();
        // With a 1000-byte limit, 800 bytes of content come back whole with the flag false. 1500
        // bytes come back as at most the first 1000 bytes, cut on a character boundary, with the
        // flag true and 1500 as the full size.
        if (bytes.length <= maxBytes) {
            return new CatalogMcpNodes.AssetData(content, false, null);
        }
        return new CatalogMcpNodes.AssetData(truncatedStart(bytes, maxBytes), true, (long) bytes.length);
    }

    private static String truncatedStart(byte[] bytes, int maxBytes) {
        return new String(bytes, 0, utf8Boundary(bytes, maxBytes), StandardCharsets.UTF_8);
    }

    /** Moves the cut back to the start of a UTF-8 character, so no character is split. */
    private static int utf8Boundary(byte[] bytes, int limit) {
        // Callers pass a limit only when the array is longer than it, so bytes[limit] exists.
        // Example: ab€ encodes as 61 62 E2 82 AC, and a limit of 4 starts at AC, steps back over
        // 82 and stops at the lead byte E2 at index 2, so the window is ab.
        int cut = limit;
        while (cut > 0 && (bytes[cut] & UTF8_CONTINUATION_MASK) == UTF8_CONTINUATION_BITS) {
            cut--;
        }
        return cut;
    }

    private Optional<EntityAuditInfoRepresentation> audit(String id) {
        return auditService.actualEntityAuditInfo(id);
    }

    /**
     * Builds the error for a rejected revision, naming the current revision when it can be read
     * and otherwise asking for a re-read. The catalog's exception is attached as suppressed, not
     * as the cause.
     */
    private BusinessRuleViolatedException staleRevision(String entityId, ConcurrentModificationException cause) {
        BusinessRuleViolatedException exception = new BusinessRuleViolatedException(
            currentRevision(entityId)
                .map(Messages::mcpEntityModified)
                .orElse("Entity has been modified since it was read. Re-read it and retry")
        );
        exception.addSuppressed(cause);
        return exception;
    }

    /** Best-effort fresh revision for corrective stale-revision messages; a failing read never masks the original conflict. */
    private Optional<Long> currentRevision(String entityId) {
        try {
            return Optional.of(catalogService.getEntityById(entityId).getRevisionId());
        } catch (RuntimeException e) {
            log.debug("Unable to read the current revision of catalog entity {}", entityId, e);
            return Optional.empty();
        }
    }
}
