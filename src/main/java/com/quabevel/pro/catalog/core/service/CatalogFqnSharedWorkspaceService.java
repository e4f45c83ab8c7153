/*
 * Resolves fully qualified names that start with "@Shared" against the shared workspace tree from
 * CatalogTreeBuilder, and turns each matched node into an API representation. Forward lookups
 * build a CatalogTreeFinder that normalizes the name, find the node, turn its string id into an
 * EntityId and load the stored entity through CatalogEntityService before mapping it. Reverse
 * lookups search the same tree for an id and return its name, prefixed with "@Shared/" when no
 * root is given. Each call asks the tree builder for the tree again, except inside forBatch, which
 * memoizes one tree for the whole batch.
 */
package com.quabevel.pro.catalog.core.service;

import com.quabevel.pro.catalog.api.CatalogFqnRequest;
import com.quabevel.pro.catalog.api.CatalogFqnWorkspaceService;
import com.quabevel.pro.catalog.api.CatalogPersonalizedWorkspaceFqnGenerator;
import com.quabevel.pro.catalog.api.exception.NotAFolderException;
import com.quabevel.pro.catalog.api.exception.NotAProjectException;
import com.quabevel.pro.catalog.api.exception.NotAnAssetException;
import com.quabevel.pro.catalog.api.exception.PathNotFoundException;
import com.quabevel.pro.catalog.api.model.CatalogTreeWorkspace;
import com.quabevel.pro.catalog.api.representations.AssetRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogFlatNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogPackage;
import com.quabevel.pro.catalog.api.representations.CatalogTreeFinder;
import com.quabevel.pro.catalog.api.representations.CatalogTreeNode;
import com.quabevel.pro.catalog.api.representations.EntityRepresentation;
import com.quabevel.pro.catalog.api.representations.FolderType;
import com.quabevel.pro.catalog.api.representations.ProjectRepresentation;
import com.quabevel.pro.catalog.api.representations.SqlEntityRepresentation;
import com.quabevel.pro.catalog.core.model.Asset;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.Folder;
import com.quabevel.pro.catalog.core.model.SqlEntity;
import com.quabevel.pro.catalog.core.service.mappers.AssetMapper;
import com.quabevel.pro.catalog.core.service.mappers.CatalogFlatNodeMapper;
import com.quabevel.pro.catalog.core.service.mappers.EntityMapper;
import com.quabevel.pro.user.api.UserClientService;
import com.google.common.base.Suppliers;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * Serves both name-to-entity lookups and id-to-name generation for the shared workspace, and keeps
 * no mutable state beyond its injected collaborators.
 */
public class CatalogFqnSharedWorkspaceService implements CatalogFqnWorkspaceService,
        CatalogPersonalizedWorkspaceFqnGenerator {
    private final CatalogTreeBuilder treeBuilder;
    private final CatalogRepository catalogRepository;
    private final CatalogEntityService catalogEntityService;
    private final EntityIdService entityIdService;

    private final AssetMapper assetMapper;
    private final EntityMapper entityMapper;
    private final CatalogFlatNodeMapper catalogFlatNodeMapper;

    /**
     * Used only by mayBeShared, to compare project owners with the current user.
     */
    private final UserClientService userClientService;

    @Inject
    public CatalogFqnSharedWorkspaceService(final CatalogTreeBuilder treeBuilder,
                                            final CatalogRepository catalogRepository,
                                            final CatalogEntityService catalogEntityService,
                                            final EntityIdService entityIdService,
                                            final AssetMapper assetMapper,
                                            final EntityMapper entityMapper,
                                            final CatalogFlatNodeMapper catalogFlatNodeMapper,
                                            final UserClientService userClientService) {
        this.treeBuilder = treeBuilder;
        this.catalogRepository = catalogRepository;
        this.catalogEntityService = catalogEntityService;
        this.entityIdService = entityIdService;

        this.assetMapper = assetMapper;
        this.entityMapper = entityMapper;
        this.catalogFlatNodeMapper = catalogFlatNodeMapper;

        this.userClientService = userClientService;
    }

    @Override
    public boolean accept(final String fqn) {
        // Leading and trailing whitespace is stripped before the prefix test, so " @Shared/a" is
        // accepted; the check is a plain prefix match on the text.
        return fqn.strip().startsWith("@Shared");
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public boolean accept(final EntityId id) {
        // The repository check runs first, so the shared tree is built only when an ancestor
        // folder makes the id a candidate.
        return mayBeShared(id) && isInTree(sharedTree(), id);
    }

    /**
     * Returns false as soon as any ancestor is the Project Hub folder; otherwise it returns true
     * only if some ancestor is a Folder of type PROJECT whose owner is not the current user. For
     * example, an asset inside a project owned by user "a", viewed by user "b", passes; the same
     * asset viewed by "a" does not.
     */
    private boolean mayBeShared(EntityId id) {
        Collection<Entity> folders = catalogRepository.allParentFolders(id);
        //don't recompute the tree, if it is in Project Hub
        if (folders.stream().anyMatch(folder -> Folder.PROJECT_HUB_FOLDER_ENTITY_ID.equals(folder.getId()))) {
            return false;
        }
        String userId = userClientService.existingCurrentUserId();
        // check directly if any of the parent folders is a project with owner != current user
        return folders.stream()
                .anyMatch(
                        folder -> folder instanceof Folder project &&
                                (FolderType.PROJECT.equals(project.getFolderType()) &&
                                        !userId.equals(project.getOwner())));
    }

    @Override
    public Optional<String> getPersonalizedFqnById(EntityId id, @Nullable EntityId rootId) {
        // Builds the shared tree on every call; use forBatch when resolving many ids.
        return personalizedFqn(sharedTree(), id, rootId);
    }

    @Override
    public CatalogPersonalizedWorkspaceFqnGenerator forBatch(Collection<EntityId> ids) {
        // The tree is built lazily on the first get and then reused by every call on the returned
        // generator.
        Supplier<CatalogNodeRepresentation> fullTree = Suppliers.memoize(this::sharedTree);
        return new CatalogPersonalizedWorkspaceFqnGenerator() {
            @Override
            public boolean accept(EntityId id) {
                // Unlike the outer accept, this skips the parent-folder precheck and looks only
                // for the id in the memoized tree.
                return CatalogFqnSharedWorkspaceService.isInTree(fullTree.get(), id);
            }

            @Override
            public boolean isDefault() {
                // Delegates so the batch generator reports the same default flag as this service.
                return CatalogFqnSharedWorkspaceService.this.isDefault();
            }

            @Override
            public Optional<String> getPersonalizedFqnById(EntityId id, @Nullable EntityId rootId) {
                return CatalogFqnSharedWorkspaceService.personalizedFqn(fullTree.get(), id, rootId);
            }
        };
    }

    private static boolean isInTree(CatalogNodeRepresentation fullTree, EntityId id) {
        return CatalogTreeFinder.findById(fullTree, id.getUuid()).isPresent();
    }

    private static Optional<String> personalizedFqn(CatalogNodeRepresentation fullTree, EntityId id,
                                                    @Nullable EntityId rootId) {
        // With no rootId the whole tree is the search root; a rootId that is not in the tree gives
        // an empty result rather than an error.
        Optional<CatalogNodeRepresentation> rootNode = rootId != null ?
                CatalogTreeFinder.findById(fullTree, rootId.getUuid()) :
                Optional.of(fullTree);
        // Only names found from the whole tree get "@Shared/" in front; names found under a given
        // root stay relative to that root.
        return rootNode.flatMap(root -> CatalogTreeNode.fqnById(root, id.getUuid())
                .map(fqn -> rootId == null ? "@Shared/" + fqn : fqn));
    }

    @Override
    public Optional<SqlEntityRepresentation> getSqlEntityByFqn(final CatalogFqnRequest fqnRequest) {
        // The request's rootId is not used here; the name is resolved from the top of the shared
        // tree.
        return finder(fqnRequest.fqn())
                .findByFqnInRoot()
                .filter(node -> node.getEntityType() == CatalogNodeRepresentation.NodeEntityType.ASSET &&
                        node.getAssetType().isSql())
                .flatMap(node -> {
                    EntityId nodeId = entityIdService.fromString(node.getId());
                    Optional<SqlEntity> sqlAssetById =
                            catalogEntityService.getSqlEntityById(nodeId);
                    return sqlAssetById.map(assetMapper::toDto);
                });
    }

    @Override
    public Optional<CatalogPackage> getPackageByFqn(CatalogFqnRequest fqnRequest) {
        CatalogNodeRepresentation fullTree = sharedTree();
        CatalogTreeFinder<CatalogNodeRepresentation> finder = finder(fqnRequest.fqn());
        // The root is looked up inside the shared tree, so an unknown rootId makes the whole
        // result empty.
        Optional<CatalogNodeRepresentation> rootNode = fqnRequest.rootId() != null ?
                CatalogTreeFinder.findById(fullTree, fqnRequest.rootId()) :
                Optional.of(fullTree);
        return rootNode.flatMap(root -> finder
                .findByFqnInRoot(root)
                .filter(node -> node.getEntityType() == CatalogNodeRepresentation.NodeEntityType.FOLDER)
                .map(node -> {
                    EntityId nodeId = entityIdService.fromString(node.getId());
                    // Lists only direct children of type "sql_entity", so SQL entities in nested
                    // subfolders are not part of the package.
                    List<SqlEntityRepresentation> assets =
                            catalogRepository
                                    .<SqlEntity>directChildEntitiesOfType(nodeId, "sql_entity")
                                    .stream()
                                    .map(entityMapper::toDto)
                                    .toList();
                    return new CatalogPackage(node.getId(), node.getName(), assets);
                }));
    }

    @Override
    public Optional<EntityRepresentation> getEntityByFqn(CatalogFqnRequest fqnRequest) {
        // Same tree as sharedTree(); the request's rootId narrows the search below.
        CatalogNodeRepresentation fullTree = treeBuilder.listWorkspaceTree(CatalogTreeWorkspace.SHARED);
        CatalogTreeFinder<CatalogNodeRepresentation> finder = finder(fqnRequest.fqn());
        Optional<CatalogNodeRepresentation> rootNode = fqnRequest.rootId() != null ?
                CatalogTreeFinder.findById(fullTree, fqnRequest.rootId()) :
                Optional.of(fullTree);
        // Any node type is accepted, and the full entity is loaded by id before mapping.
        return rootNode.flatMap(root -> finder
                .findByFqnInRoot(root)
                .map(entity -> entityMapper.toDto(
                        catalogEntityService.getExistingEntity(
                                entityIdService.fromString(entity.getId()))
                )));

    }

    @Override
    public ProjectRepresentation getProjectByFqn(final CatalogFqnRequest fqnRequest) {
        // A name that matches nothing throws PathNotFoundException instead of returning empty.
        CatalogNodeRepresentation node = finder(fqnRequest.fqn())
                .findByFqnInRoot()
                .orElseThrow(() -> new PathNotFoundException(fqnRequest.fqn()));

        // Both checks are needed: the node must be a folder and carry the PROJECT folder type.
        // Even then, asProject can decline the folder, which also throws NotAProjectException.
        if (node.getEntityType() == CatalogNodeRepresentation.NodeEntityType.FOLDER &&
                node.getFolderType() == CatalogNodeRepresentation.NodeFolderType.PROJECT) {
            EntityId nodeId = entityIdService.fromString(node.getId());
            Folder entityById = catalogEntityService.getExistingFolderById(nodeId);
            return catalogEntityService
                    .asProject(entityById)
                    .orElseThrow(() -> new NotAProjectException(fqnRequest.fqn()));
        }
        throw new NotAProjectException(fqnRequest.fqn());
    }

    @Override
    public Collection<CatalogFlatNodeRepresentation> getDirectChildNodesByFqn(final CatalogFqnRequest fqnRequest) {
        // Only the exact string "@Shared" takes the tree root directly without a lookup; any other
        // text, including one with surrounding spaces, goes through the finder.
        CatalogNodeRepresentation node =
            "@Shared".equals(fqnRequest.fqn()) ? sharedTree() :
                finder(fqnRequest.fqn())
                        .findByFqnInRoot()
                        .orElseThrow(() -> new PathNotFoundException(fqnRequest.fqn()));

        // Children are listed only for folders; a matched asset throws NotAFolderException.
        if (node.getEntityType() != CatalogNodeRepresentation.NodeEntityType.FOLDER) {
            throw new NotAFolderException(fqnRequest.fqn());
        }

        // Project-dependency folders are hidden from the listing, and each remaining child is
        // loaded from the entity service one at a time before being flattened.
        return node.getChildren().stream()
                .filter(n -> n.getFolderType() != CatalogNodeRepresentation.NodeFolderType.PROJECT_DEPENDENCIES)
                .map(child -> {
                    EntityId childId = entityIdService.fromString(child.getId());
                    Entity childEntity = catalogEntityService.getExistingEntity(childId);
                    return catalogFlatNodeMapper.toDto(childEntity);
                })
                .toList();
    }

    @Override
    public CatalogFlatNodeRepresentation getCatalogNodeByFqn(CatalogFqnRequest fqnRequest) {
        CatalogNodeRepresentation node = finder(fqnRequest.fqn())
                .findByFqnInRoot()
                .orElseThrow(() -> new PathNotFoundException(fqnRequest.fqn()));
        // Works for any node type; the node id is reloaded as a stored entity so the flat DTO
        // comes from the entity, not from the tree node.
        EntityId nodeId = entityIdService.fromString(node.getId());
        Entity nodeEntity = catalogEntityService.getExistingEntity(nodeId);
        return catalogFlatNodeMapper.toDto(nodeEntity);
    }

    @Override
    public <T extends AssetRepresentation> T getAssetByFqn(CatalogFqnRequest fqnRequest) {
        CatalogNodeRepresentation node = finder(fqnRequest.fqn())
                .findByFqnInRoot()
                .orElseThrow(() -> new PathNotFoundException(fqnRequest.fqn()));
        // Folders and other non-asset nodes are rejected before the asset is loaded.
        if (node.getEntityType() != CatalogNodeRepresentation.NodeEntityType.ASSET) {
            throw new NotAnAssetException(fqnRequest.fqn());
        }
        EntityId nodeId = entityIdService.fromString(node.getId());
        Asset assetById = catalogEntityService.getExistingAssetById(nodeId);
        // Unchecked cast: if the caller's T does not match the mapped DTO's runtime class, a
        // ClassCastException appears at the caller's assignment, not here.
        return (T) assetMapper.toDto(assetById);
    }

    private CatalogTreeFinder<CatalogNodeRepresentation> finder(String fqn) {
        // The finder gets the raw name, a supplier that builds the shared tree when asked, and the
        // normalizer that turns the name into a tree path.
        return new CatalogTreeFinder<>(fqn,
                this::sharedTree,
                CatalogFqnSharedWorkspaceService::normalizeFqn);
    }

    private static String normalizeFqn(String fqn) {
        fqn = fqn.strip();
        fqn = fqn.replace("@Shared", "");
        if (!fqn.startsWith("/")) {
            return String.format("%s%s", "/", fqn);
        }
        return fqn;
    }

    private CatalogNodeRepresentation sharedTree() {
        // Asks the builder for the SHARED workspace tree each time it is called.
        return treeBuilder.listWorkspaceTree(CatalogTreeWorkspace.SHARED);
    }
}
