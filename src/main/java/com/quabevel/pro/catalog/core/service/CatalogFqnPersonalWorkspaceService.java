/*
 * Maps catalog paths under the current user's home folder to and from a "@Personal" alias. Every
 * method finds the home folder through getUserHomeFolder. So with no current user or no flagged
 * home folder, ids are rejected, no alias is produced and incoming paths pass through unchanged.
 * forBatch resolves the home folder and the aliases for a whole batch of ids once, lazily, and
 * answers later calls from that result.
 */
package com.quabevel.pro.catalog.core.service;

import com.quabevel.pro.catalog.api.CatalogFqnRequest;
import com.quabevel.pro.catalog.api.CatalogPersonalizedWorkspaceFqnGenerator;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.Folder;
import com.quabevel.pro.catalog.core.service.mappers.AssetMapper;
import com.quabevel.pro.catalog.core.service.mappers.CatalogFlatNodeMapper;
import com.quabevel.pro.catalog.core.service.mappers.EntityMapper;
import com.quabevel.pro.catalog.core.service.permission.CatalogPermissionService;
import com.quabevel.pro.catalog.core.service.permission.cache.Cached;
import com.quabevel.pro.user.api.UserClientService;
import com.google.common.base.Suppliers;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class CatalogFqnPersonalWorkspaceService extends AbstractSinglePathCatalogFqnWorkspaceService {
    @Inject
    public CatalogFqnPersonalWorkspaceService(final CatalogRepository catalogRepository,
                                              final CatalogEntityService catalogEntityService,
                                              final AssetMapper assetMapper,
                                              final EntityMapper entityMapper,
                                              final EntityIdService entityIdService,
                                              @Cached final CatalogPermissionService catalogPermissionService,
                                              final UserClientService userClientService,
                                              final CatalogFlatNodeMapper catalogFlatNodeMapper) {
        super(
                catalogRepository,
                catalogEntityService,
                assetMapper,
                entityMapper,
                entityIdService, catalogPermissionService, userClientService, catalogFlatNodeMapper
        );
    }

    @Override
    public boolean accept(final String fqn) {
        return fqn.strip().startsWith("@Personal");
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public boolean accept(EntityId id) {
        // True only for entities strictly inside the home folder: the home folder itself is
        // filtered out first, then its id must appear among the id's parent folders. Having no
        // home folder yields false.
        return this.getUserHomeFolder()
                .filter(home -> !home.getId().equals(id))
                .map(home -> this.catalogRepository.allParentFolders(id).stream().anyMatch(folder -> home.getId().equals(folder.getId())))
                .orElse(false);
    }

    @Override
    protected String preprocessFqn(CatalogFqnRequest fqnRequest) {
        // Expands the alias to the real home path; for a home folder named alice, "@Personal/docs"
        // becomes "/Users/alice/docs". Without a home folder the request's path is returned as
        // given, not stripped.
        return this.getUserHomeFolder()
                .map(uh -> fqnRequest.fqn().strip().replace("@Personal", homePath(uh)))
                .orElse(fqnRequest.fqn());
    }

    @Override
    public Optional<String> getPersonalizedFqnById(EntityId id, @Nullable EntityId rootId) {
        return this.getUserHomeFolder()
                .flatMap(uh -> this.personalizedFqn(uh, id, rootId));
    }

    @Override
    public CatalogPersonalizedWorkspaceFqnGenerator forBatch(final Collection<EntityId> ids) {
        // Both suppliers are memoized, so the user lookup and the bulk fqn query run at most once
        // per generator, and not at all if it is never called. The map is empty when there is no
        // home folder.
        final Supplier<Optional<Folder>> homeFolder = Suppliers.memoize(this::getUserHomeFolder);
        final Supplier<Map<EntityId, String>> personalFqns =
                Suppliers.memoize(() -> homeFolder.get().map(home -> personalFqns(home, ids)).orElse(Map.of()));

        return new CatalogPersonalizedWorkspaceFqnGenerator() {
            @Override
            public boolean accept(EntityId id) {
                // Unlike the service's own accept, only ids from the batch can match here.
                return personalFqns.get().containsKey(id);
            }

            @Override
            public boolean isDefault() {
                return CatalogFqnPersonalWorkspaceService.this.isDefault();
            }

            @Override
            public Optional<String> getPersonalizedFqnById(EntityId id, @Nullable EntityId rootId) {
                // Only the null-root case uses the precomputed map, which was built without a
                // root; a given root needs a fresh relative lookup for that id.
                return rootId == null
                        ? Optional.ofNullable(personalFqns.get().get(id))
                        : homeFolder.get().flatMap(home -> personalizedFqn(home, id, rootId));
            }
        };
    }

    private Map<EntityId, String> personalFqns(Folder homeFolder, Collection<EntityId> ids) {
        final String home = homePath(homeFolder);
        // The trailing slash keeps the home folder itself, and siblings sharing its prefix such as
        // /Users/alicex, out of the map. Traced: with home "/Users/alice", "/Users/alice/a/b" maps
        // to "@Personal/a/b".
        final String homePrefix = home + "/";
        return this.catalogRepository.getFqnsByIds(ids).entrySet()
                .stream().filter(entry -> entry.getValue().startsWith(homePrefix))
                .collect(Collectors.toMap(
                        entry -> this.entityIdService.fromString(entry.getKey()),
                        entry -> "@Personal" + entry.getValue().substring(home.length())
                ));
    }

    private Optional<String> personalizedFqn(Folder homeFolder, EntityId id, @Nullable EntityId rootId) {
        // A null root falls back to the catalog root folder, so the whole path is fetched before
        // the home path is swapped for the alias.
        return this.catalogRepository.getFqnById(id, rootId != null ? rootId : Folder.ROOT_FOLDER_ENTITY_ID)
                .map(rawFqn -> rawFqn.replace(homePath(homeFolder), "@Personal"));
    }

    private static String homePath(Folder homeFolder) {
        return "/Users/" + homeFolder.getName();
    }

    private Optional<Folder> getUserHomeFolder() {
        // The home folder is the entry named by the username directly under the users folder; an
        // entry without the home-folder flag counts as absent.
        return this.userClientService.currentUser()
                .flatMap(u -> this.catalogRepository.getEntityByName(Folder.USERS_FOLDER_ENTITY_ID, u.getUsername())
                        .map(Folder.class::cast)
                        .filter(Folder::getIsUserHomeFolder));
    }
}
