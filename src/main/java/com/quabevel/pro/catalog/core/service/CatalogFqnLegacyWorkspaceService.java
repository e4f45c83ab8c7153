/*
 * Supplies three hooks to its base class for the default workspace: accept picks the paths it
 * owns, preprocessFqn turns them into plain catalog paths, and getPersonalizedFqnById writes an
 * item's path back starting from a root.
 */
package com.quabevel.pro.catalog.core.service;

import com.quabevel.pro.catalog.api.CatalogFqnRequest;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.Folder;
import com.quabevel.pro.catalog.core.service.mappers.AssetMapper;
import com.quabevel.pro.catalog.core.service.mappers.CatalogFlatNodeMapper;
import com.quabevel.pro.catalog.core.service.mappers.EntityMapper;
import com.quabevel.pro.catalog.core.service.permission.CatalogPermissionService;
import com.quabevel.pro.catalog.core.service.permission.cache.Cached;
import com.quabevel.pro.user.api.UserClientService;

import jakarta.inject.Inject;

import java.util.Optional;

import javax.annotation.Nullable;

/**
 * The default workspace: plain catalog paths from the catalog root, such as "/Users/u1/a.sql". "@Legacy" in
 * front names the same paths, as search hits address them.
 */
public class CatalogFqnLegacyWorkspaceService extends AbstractSinglePathCatalogFqnWorkspaceService {

    @Inject
    public CatalogFqnLegacyWorkspaceService(final CatalogRepository catalogRepository,
                                            final CatalogEntityService catalogEntityService,
                                            final AssetMapper assetMapper,
                                            final EntityMapper entityMapper,
                                            final EntityIdService entityIdService,
                                            @Cached final CatalogPermissionService catalogPermissionService,
                                            final UserClientService userClientService,
                                            final CatalogFlatNodeMapper catalogFlatNodeMapper) {
        // All collaborators go straight to the base class; the permission service passed on is the
        // Cached one.
        super(catalogRepository, catalogEntityService, assetMapper, entityMapper, entityIdService,
                catalogPermissionService, userClientService, catalogFlatNodeMapper);
    }

    @Override
    public boolean accept(final String fqn) {
        final String stripped = fqn.strip();
        // Space at either end is ignored, and the prefix must stand alone or be followed by a
        // slash, so the prefix followed directly by letters is refused.
        return stripped.equals(LEGACY_WORKSPACE_PATH_PREFIX) || stripped.startsWith(LEGACY_WORKSPACE_PATH_PREFIX + "/");
    }

    @Override
    public boolean isDefault() {
        return true;
    }

    @Override
    protected String preprocessFqn(final CatalogFqnRequest fqnRequest) {
        final String fqn = fqnRequest.fqn().strip();
        // Removes only the prefix: the prefix plus /Users/u1/a.sql gives /Users/u1/a.sql, the
        // prefix alone gives an empty string, and a path without the prefix comes back stripped.
        return accept(fqn) ? fqn.substring(LEGACY_WORKSPACE_PATH_PREFIX.length()) : fqn;
    }

    @Override
    public Optional<String> getPersonalizedFqnById(final EntityId id, @Nullable final EntityId rootId) {
        // With no root given, paths start at the catalog root.
        return catalogRepository.getFqnById(id, rootId != null ? rootId : Folder.ROOT_FOLDER_ENTITY_ID);
    }
}
