/*
 * Reads the current audit information of catalog entities, singly or in bulk. It converts string
 * ids to EntityId, queries CatalogAuditRepository and maps rows to representations, each call in
 * its own transaction.
 */
package com.quabevel.pro.catalog.core.service;

import com.quabevel.pro.catalog.api.CatalogAuditApplicationService;
import com.quabevel.pro.catalog.api.representations.EntityAuditInfoRepresentation;
import com.quabevel.pro.catalog.core.model.CatalogAuditRepository;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.service.mappers.EntityAuditInfoMapper;
import com.quabevel.pro.tx.Transactional;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class CatalogAuditApplicationServiceImpl implements CatalogAuditApplicationService {

    private final CatalogAuditRepository catalogAuditRepository;
    private final EntityAuditInfoMapper mapper;

    @Inject
    public CatalogAuditApplicationServiceImpl(final CatalogAuditRepository catalogAuditRepository,
                                              final EntityAuditInfoMapper mapper) {
        this.catalogAuditRepository = catalogAuditRepository;
        this.mapper = mapper;
    }

    /**
     * Returns empty when the repository holds no audit info for the id.
     */
    @Override
    @Transactional
    public Optional<EntityAuditInfoRepresentation> actualEntityAuditInfo(@Nonnull final String id) {
        return catalogAuditRepository
                .actualEntityAuditInfo(EntityId.fromString(id))
                .map(mapper::toRepresentation);
    }

    @Override
    @Transactional
    public Map<String, EntityAuditInfoRepresentation> actualEntityAuditInfos(@Nonnull final Collection<String> ids) {
        // An empty id collection returns an immutable empty map without querying the repository.
        if (ids.isEmpty()) {
            return Map.of();
        }
        List<EntityId> entityIds = ids.stream()
                .map(EntityId::fromString)
                .toList();
        // Results are keyed by the representation's own id. If two rows map to the same id, the
        // first one is kept, and ids with no audit row are simply absent from the map.
        return catalogAuditRepository.actualEntityAuditInfos(entityIds).stream()
                .map(mapper::toRepresentation)
                .collect(Collectors.toMap(EntityAuditInfoRepresentation::getId, Function.identity(), (a, b) -> a));
    }
}
