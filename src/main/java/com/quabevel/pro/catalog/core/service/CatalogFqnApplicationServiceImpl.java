/*
 * Routes catalog path and id lookups to the workspace-specific implementations injected as sets.
 * Path requests go through byFqnService, which picks the first workspace service whose accept
 * matches the raw fqn and otherwise falls back to the single default. Requests for a personalized
 * path by id are routed the same way through byIdFqnGenerator. Plain FQN lookups by id bypass the
 * workspaces and go straight to CatalogRepository. Most transactional interface methods delegate
 * to NoTx variants that perform the same routing without the annotation.
 */
package com.quabevel.pro.catalog.core.service;

import com.quabevel.pro.catalog.api.CatalogFqnApplicationService;
import com.quabevel.pro.catalog.api.CatalogFqnRequest;
import com.quabevel.pro.catalog.api.CatalogFqnWorkspaceService;
import com.quabevel.pro.catalog.api.CatalogPersonalizedWorkspaceFqnGenerator;
import com.quabevel.pro.catalog.api.representations.AssetRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogFlatNodeRepresentation;
import com.quabevel.pro.catalog.api.representations.CatalogPackage;
import com.quabevel.pro.catalog.api.representations.ProjectRepresentation;
import com.quabevel.pro.catalog.api.representations.SqlEntityRepresentation;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.Folder;
import com.quabevel.pro.tx.Transactional;
import com.google.common.collect.MoreCollectors;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

public class CatalogFqnApplicationServiceImpl implements CatalogFqnApplicationService {

    private final CatalogRepository catalogRepository;
    private final EntityIdService entityIdService;
    /**
     * Both sets are wrapped unmodifiable. The iteration order of the injected sets decides which
     * member wins when several accept the same input.
     */
    private final Set<CatalogFqnWorkspaceService> fqnWorkspaceServices;
    private final CatalogFqnWorkspaceService defaultFqnWorkspaceService;
    private final Set<CatalogPersonalizedWorkspaceFqnGenerator> personalizedFqnGenerators;
    private final CatalogPersonalizedWorkspaceFqnGenerator defaultPersonalizedFqnGenerator;


    @Inject
    public CatalogFqnApplicationServiceImpl(CatalogRepository catalogRepository,
                                            EntityIdService entityIdService,
                                            Set<CatalogFqnWorkspaceService> fqnWorkspaceServices,
                                            Set<CatalogPersonalizedWorkspaceFqnGenerator> personalizedFqnGenerators) {
        this.catalogRepository = catalogRepository;
        this.entityIdService = entityIdService;
        this.fqnWorkspaceServices = Collections.unmodifiableSet(fqnWorkspaceServices);
        this.personalizedFqnGenerators = Collections.unmodifiableSet(personalizedFqnGenerators);
        // Exactly one service and exactly one generator must report isDefault. Guava's onlyElement
        // throws during construction if none or more than one do.
        this.defaultFqnWorkspaceService = fqnWorkspaceServices.stream()
                .filter(CatalogFqnWorkspaceService::isDefault)
                .collect(MoreCollectors.onlyElement());
        this.defaultPersonalizedFqnGenerator = personalizedFqnGenerators.stream()
                .filter(CatalogPersonalizedWorkspaceFqnGenerator::isDefault)
                .collect(MoreCollectors.onlyElement());
    }


    /**
     * Returns true when any workspace service accepts the raw fqn. The default service is
     * included, so the result also depends on what its accept returns.
     */
    @Override
    public boolean isWorkspacePrefixPresent(CatalogFqnRequest fqnRequest) {
        return fqnWorkspaceServices.stream().anyMatch(service -> service.accept(fqnRequest.fqn()));
    }

    @Override
    @Transactional
    public Optional<SqlEntityRepresentation> getSqlEntityByFqn(CatalogFqnRequest fqnRequest) {
        return getSqlEntityByFqnNoTx(fqnRequest);
    }

    @Deprecated(forRemoval = true)
    public Optional<SqlEntityRepresentation> getSqlEntityByFqnNoTx(CatalogFqnRequest fqnRequest) {
        return byFqnService(fqnRequest.fqn()).getSqlEntityByFqn(fqnRequest);
    }

    @Override
    @Transactional
    public Optional<CatalogPackage> getPackageByFqn(CatalogFqnRequest fqnRequest) {
        return byFqnService(fqnRequest.fqn()).getPackageByFqn(fqnRequest);
    }

    @Override
    @Transactional
    public ProjectRepresentation getProjectByFqn(CatalogFqnRequest fqnRequest) {
        return getProjectByFqnNoTx(fqnRequest);
    }

    @Deprecated(forRemoval = true)
    public ProjectRepresentation getProjectByFqnNoTx(CatalogFqnRequest fqnRequest) {
        return byFqnService(fqnRequest.fqn()).getProjectByFqn(fqnRequest);
    }

    @Override
    @Transactional
    public Collection<CatalogFlatNodeRepresentation> getDirectChildNodesByFqn(CatalogFqnRequest fqnRequest) {
        return getDirectChildNodesByFqnNoTx(fqnRequest);
    }

    @Deprecated(forRemoval = true)
    public Collection<CatalogFlatNodeRepresentation> getDirectChildNodesByFqnNoTx(CatalogFqnRequest fqnRequest) {
        return byFqnService(fqnRequest.fqn()).getDirectChildNodesByFqn(fqnRequest);
    }

    @Override
    @Transactional
    public CatalogFlatNodeRepresentation getCatalogNodeByFqn(CatalogFqnRequest fqnRequest) {
        return getCatalogNodeByFqnNoTx(fqnRequest);
    }

    @Deprecated(forRemoval = true)
    public CatalogFlatNodeRepresentation getCatalogNodeByFqnNoTx(CatalogFqnRequest fqnRequest) {
        return byFqnService(fqnRequest.fqn()).getCatalogNodeByFqn(fqnRequest);
    }

    @Override
    @Transactional
    public <T extends AssetRepresentation> T getAssetByFqn(CatalogFqnRequest fqnRequest) {
        return byFqnService(fqnRequest.fqn()).getAssetByFqn(fqnRequest);
    }

    @Override
    @Transactional
    public Optional<String> getPersonalizedFqnById(String id, @Nullable String rootId) {
        return getPersonalizedFqnByIdNoTx(id, rootId);
    }

    @Deprecated(forRemoval = true)
    public Optional<String> getPersonalizedFqnByIdNoTx(String id, @Nullable String rootId) {
        return personalizedFqn(id, rootId);
    }

    /**
     * An empty input returns an immutable empty map before any generator is touched.
     */
    @Override
    @Transactional
    public Map<String, String> getPersonalizedFqnsByIds(Collection<String> ids) {
        if (ids.isEmpty()) {
            return Map.of();
        }

        // The LinkedHashMap keeps the caller's ids in order and collapses duplicates, so each
        // distinct id is parsed once and appears once in the batch.
        Map<String, EntityId> entityIds = new LinkedHashMap<>();
        ids.forEach(id -> entityIds.put(id, entityIdService.fromString(id)));

        List<EntityId> batch = List.copyOf(entityIds.values());
        // Every generator is replaced by the result of forBatch over all ids, and the default is
        // chosen again among those results. Exactly one batch generator must still report
        // isDefault.
        List<CatalogPersonalizedWorkspaceFqnGenerator> generators = personalizedFqnGenerators.stream()
                .map(generator -> generator.forBatch(batch))
                .toList();
        CatalogPersonalizedWorkspaceFqnGenerator defaultGenerator = generators.stream()
                .filter(CatalogPersonalizedWorkspaceFqnGenerator::isDefault)
                .collect(MoreCollectors.onlyElement());

        Map<String, String> fqns = new HashMap<>();
        // Each id goes to the first batch generator that accepts its EntityId, or else to the
        // default, always with a null root. Ids with no personalized fqn are left out, and the
        // returned HashMap does not keep input order. For example, ids a, b, a give at most two
        // entries.
        entityIds.forEach((id, entityId) -> generators.stream()
                .filter(generator -> generator.accept(entityId))
                .findFirst()
                .orElse(defaultGenerator)
                .getPersonalizedFqnById(entityId, null)
                .ifPresent(fqn -> fqns.put(id, fqn)));

        return fqns;
    }

    /**
     * A null rootId stays null here and is passed to the chosen generator as is. getFqnById, by
     * contrast, substitutes the root folder.
     */
    private Optional<String> personalizedFqn(String id, @Nullable String rootId) {
        EntityId entityId = entityIdService.fromString(id);
        EntityId rootEntityId = rootId != null ? entityIdService.fromString(rootId) : null;
        return byIdFqnGenerator(entityId).getPersonalizedFqnById(entityId, rootEntityId);
    }

    /**
     * Resolves the plain fqn directly in the repository, using the catalog root folder as root
     * when rootId is null.
     */
    @Override
    @Transactional
    public Optional<String> getFqnById(String id, @Nullable String rootId) {
        return catalogRepository.getFqnById(entityIdService.fromString(id),
                rootId != null ? entityIdService.fromString(rootId) : Folder.ROOT_FOLDER_ENTITY_ID);
    }

    @Override
    @Transactional
    public Map<String, String> getFqnsByIds(Collection<String> ids) {
        return getFqnsByIdsNoTx(ids);
    }

    public Map<String, String> getFqnsByIdsNoTx(Collection<String> ids) {
        return catalogRepository.getFqnsByIds(
                ids.stream().map(entityIdService::fromString).toList());
    }

    /**
     * Matches on the raw, unnormalized fqn, because normalization only happens inside the chosen
     * service.
     */
    private CatalogFqnWorkspaceService byFqnService(String fqn) {
        return fqnWorkspaceServices.stream()
                .filter(s -> s.accept(fqn))
                .findFirst()
                .orElse(defaultFqnWorkspaceService);
    }

    /**
     * Applies the same first-match-else-default rule as byFqnService to an already parsed id,
     * using the injected, non-batch generators.
     */
    private CatalogPersonalizedWorkspaceFqnGenerator byIdFqnGenerator(EntityId id) {
        return personalizedFqnGenerators.stream()
                .filter(s -> s.accept(id))
                .findFirst()
                .orElse(defaultPersonalizedFqnGenerator);
    }
}
