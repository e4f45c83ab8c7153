/*
 * Resolves catalog paths (FQNs) within one workspace into entities, SQL entities, packages,
 * projects, child listings and assets, and checks read permission along the way. Every public
 * lookup first runs normalizePath. That method hands the request to the subclass's preprocessFqn
 * and makes sure the path starts with a slash. The lookup then queries CatalogRepository and maps
 * the result with one of the injected mappers. Lookups that honour a rootId resolve it through
 * rootEntityId, which falls back to the catalog root folder. The root path "/" is special-cased in
 * several methods so that they skip the lookup or the permission check.
 */
package com.quabevel.pro.catalog.core.service;

import com.quabevel.pro.catalog.api.CatalogFqnRequest;
import com.quabevel.pro.catalog.api.CatalogFqnWorkspaceService;
import com.quabevel.pro.catalog.api.CatalogPersonalizedWorkspaceFqnGenerator;
import com.quabevel.pro.catalog.api.FqnNormalizer;
import com.quabevel.pro.catalog.api.exception.NotAFolderException;
import com.quabevel.pro.catalog.api.exception.NotAProjectException;
import com.quabevel.pro.catalog.api.exception.PathNotFoundException;
import com.quabevel.pro.catalog.api.representations.AssetRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogFlatNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogPackage;
import com.quabevel.pro.catalog.api.representations.EntityRepresentation;
import com.quabevel.pro.catalog.api.representations.EntityType;
import com.quabevel.pro.catalog.api.representations.ProjectRepresentation;
import com.quabevel.pro.catalog.api.representations.SqlEntityRepresentation;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.Folder;
import com.quabevel.pro.catalog.core.model.SqlEntity;
import com.quabevel.pro.catalog.core.service.mappers.AssetMapper;
import com.quabevel.pro.catalog.core.service.mappers.CatalogFlatNodeMapper;
import com.quabevel.pro.catalog.core.service.mappers.EntityMapper;
import com.quabevel.pro.catalog.core.service.permission.CatalogPermissionService;
import com.quabevel.pro.user.api.UserClientService;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Subclasses supply only preprocessFqn and any CatalogPersonalizedWorkspaceFqnGenerator methods
 * not defined here. The same instance serves path lookups, normalizeFqn callers and personalized
 * FQN generation.
 */
public abstract class AbstractSinglePathCatalogFqnWorkspaceService implements CatalogFqnWorkspaceService,
        FqnNormalizer,
        CatalogPersonalizedWorkspaceFqnGenerator {

    /**
     * Collaborators are set once by the constructor and shared by all lookups. They are protected
     * so subclasses can use them directly.
     */
    protected final UserClientService userClientService;
    protected final CatalogRepository catalogRepository;
    protected final EntityIdService entityIdService;
    protected final CatalogPermissionService catalogPermissionService;
    protected final CatalogEntityService catalogEntityService;
    protected final AssetMapper assetMapper;
    protected final EntityMapper entityMapper;
    protected final CatalogFlatNodeMapper catalogFlatNodeMapper;

    public AbstractSinglePathCatalogFqnWorkspaceService(CatalogRepository catalogRepository,
                                                        CatalogEntityService catalogEntityService,
                                                        AssetMapper assetMapper,
                                                        EntityMapper entityMapper,
                                                        EntityIdService entityIdService,
                                                        CatalogPermissionService catalogPermissionService,
                                                        UserClientService userClientService,
                                                        CatalogFlatNodeMapper catalogFlatNodeMapper
    ) {
        this.catalogRepository = catalogRepository;
        this.catalogEntityService = catalogEntityService;
        this.assetMapper = assetMapper;
        this.entityMapper = entityMapper;
        this.entityIdService = entityIdService;
        this.catalogPermissionService = catalogPermissionService;
        this.userClientService = userClientService;
        this.catalogFlatNodeMapper = catalogFlatNodeMapper;
    }


    /**
     * The root "/" never yields an SQL entity, so it returns empty without a repository call.
     * Otherwise a missing path gives empty rather than an exception, and a found entity must pass
     * verifyReadAllowed before it is mapped.
     */
    @Override
    public Optional<SqlEntityRepresentation> getSqlEntityByFqn(CatalogFqnRequest fqnRequest) {
        String fqn = normalizePath(fqnRequest);
        if ("/".equals(fqn)) {
            return Optional.empty();
        }
        Optional<SqlEntity> sqlEntity = catalogEntityService.getSqlEntityByFqn(fqn);
        sqlEntity.ifPresent(catalogPermissionService::verifyReadAllowed);
        return sqlEntity.map(assetMapper::toDto);

    }

    /**
     * This lookup passes the resolved rootId to the repository, so the same fqn can be resolved
     * relative to another entity. If the repository returns the root folder itself, it is mapped
     * without any permission check. Every other found entity is checked first.
     */
    @Override
    public Optional<EntityRepresentation> getEntityByFqn(CatalogFqnRequest fqnRequest) {
        String fqn = normalizePath(fqnRequest);
        EntityId rootEntityId = rootEntityId(fqnRequest);
        Optional<Entity> entity = catalogRepository.getEntityByFqn(fqn, rootEntityId);
        entity.filter(e -> !Folder.ROOT_FOLDER_ENTITY_ID.equals(e.getId()))
                .ifPresent(catalogPermissionService::verifyReadAllowed);
        return entity.map(entityMapper::toDto);
    }

    @Override
    public Optional<CatalogPackage> getPackageByFqn(CatalogFqnRequest fqnRequest) {
        String fqn = normalizePath(fqnRequest);
        EntityId rootEntityId = rootEntityId(fqnRequest);
        // Only path "/" with a null or root rootId takes this branch. It builds a package named
        // "/" holding the root's direct SQL entities, with no permission check at all.
        if (fqn.equalsIgnoreCase("/")
                && Folder.ROOT_FOLDER_ENTITY_ID.equals(rootEntityId)) {
            return Optional.of(new CatalogPackage(Folder.ROOT_FOLDER_ENTITY_ID.getUuid(),
                    "/", getDirectSqlAssetChildren(Folder.ROOT_FOLDER_ENTITY_ID)));
        }

        // Other paths must resolve to a Folder, enforced by both the "folder" hint to the
        // repository and the instance filter. A folder passes if its id equals the fixed id
        // compared here, if the current user owns it, or if canView allows its id. The checks run
        // in that order and stop at the first true one. A folder that fails all three yields
        // empty, not an error.
        return catalogRepository.getEntityByFqn(fqn, rootEntityId, "folder")
                .filter(Folder.class::isInstance)
                .filter(e -> e.getId().getUuid().equalsIgnoreCase("b3fb35f8-209c-44be-a86b-ed96edd41eea")
                        || catalogPermissionService.isOwner(userClientService.existingCurrentUser(), e)
                        || catalogPermissionService.canView(e.getId().getUuid()))
                .map(e -> new CatalogPackage(e.getId().getUuid(), e.getName(), getDirectSqlAssetChildren(e.getId())));
    }

    /**
     * A null rootId means the catalog root folder. Any other value is parsed by entityIdService.
     */
    private EntityId rootEntityId(CatalogFqnRequest fqnRequest) {
        return fqnRequest.rootId() != null
                ? entityIdService.fromString(fqnRequest.rootId())
                : Folder.ROOT_FOLDER_ENTITY_ID;
    }

    /**
     * Lists only direct children of type "sql_entity", not deeper descendants. A folder without
     * such children gives an empty list.
     */
    private List<SqlEntityRepresentation> getDirectSqlAssetChildren(EntityId rootFolderEntityId) {
        return catalogRepository.<SqlEntity>directChildEntitiesOfType(rootFolderEntityId, "sql_entity").stream()
                .map(entityMapper::toDto).toList();
    }

    /**
     * A missing path raises PathNotFoundException, and a non-project entity raises
     * NotAProjectException. Both carry the caller's original fqn rather than the normalized one.
     */
    @Override
    public ProjectRepresentation getProjectByFqn(final CatalogFqnRequest fqnRequest) {
        String normalizedFqn = normalizePath(fqnRequest);
        Entity entity = getEntityByPathAndCheckReadAccess(normalizedFqn, fqnRequest.fqn());
        return catalogEntityService.asProject(entity)
                .orElseThrow(() -> new NotAProjectException(fqnRequest.fqn()));
    }

    @Override
    public Collection<CatalogFlatNodeRepresentation> getDirectChildNodesByFqn(final CatalogFqnRequest fqnRequest) {
        String normalizedFqn = normalizePath(fqnRequest);
        // Skip permission verification for root
        if ("/".equals(normalizedFqn)) {
            return catalogRepository.directChildEntities(Folder.ROOT_FOLDER_ENTITY_ID)
                    .stream()
                    .map(catalogFlatNodeMapper::toDto)
                    .toList();
        }
        Entity entity = getEntityByPathAndCheckReadAccess(normalizedFqn, fqnRequest.fqn());
        // Only folders are listed. Any other entity type is rejected, even though its read access
        // has already passed.
        if (entity.getEntityType() != EntityType.FOLDER) {
            throw new NotAFolderException(fqnRequest.fqn());
        }

        return catalogRepository.directChildEntities(entity.getId())
                .stream().map(catalogFlatNodeMapper::toDto)
                .toList();
    }

    /**
     * Unlike getDirectChildNodesByFqn, "/" is not special-cased here, so the root goes through the
     * same lookup and read check as any other path.
     */
    @Override
    public CatalogFlatNodeRepresentation getCatalogNodeByFqn(CatalogFqnRequest fqnRequest) {
        String fqn = normalizePath(fqnRequest);
        Entity entity = getEntityByPathAndCheckReadAccess(fqn, fqnRequest.fqn());
        return catalogFlatNodeMapper.toDto(entity);
    }

    /**
     * Any entity kind found at the path is accepted; turning it into the concrete
     * AssetRepresentation is left to assetMapper.
     */
    @Override
    public <T extends AssetRepresentation> T getAssetByFqn(CatalogFqnRequest fqnRequest) {
        String fqn = normalizePath(fqnRequest);
        Entity asset = getEntityByPathAndCheckReadAccess(fqn, fqnRequest.fqn());
        return assetMapper.toDto(asset);
    }

    /**
     * Gives callers holding a bare path string the same normalization by wrapping the string in a
     * CatalogFqnRequest.
     */
    @Override
    public String normalizeFqn(String path) {
        return normalizePath(CatalogFqnRequest.fqn(path));
    }

    /**
     * The leading slash is added after subclass preprocessing, so preprocessFqn may return
     * relative or absolute paths. For example, "sales/orders" becomes "/sales/orders", while
     * "/sales" stays unchanged.
     */
    private String normalizePath(CatalogFqnRequest fqnRequest) {
        String path = fqnRequest.fqn();
        path = preprocessFqn(fqnRequest);
        if (!path.startsWith("/")) {
            return String.format("%s%s", "/", path);
        }
        return path;
    }

    /**
     * Turns the raw request into a path of this workspace. A null return would make normalizePath
     * fail at startsWith.
     */
    protected abstract String preprocessFqn(CatalogFqnRequest fqnRequest);


    /**
     * Shared helper for the throwing lookups. It resolves fqn without a rootId, raises
     * PathNotFoundException with originalPath when nothing is found, and runs verifyReadAllowed
     * before returning the entity.
     */
    protected Entity getEntityByPathAndCheckReadAccess(String fqn, String originalPath) {
        Optional<Entity> optionalEntity = catalogRepository.getEntityByFqn(fqn);
        Entity entity = optionalEntity.orElseThrow(() -> new PathNotFoundException(originalPath));
        catalogPermissionService.verifyReadAllowed(entity);
        return entity;
    }


}
