package com.quabevel.pro.catalog.core.model;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/** Read-side repository for entity audit info. */
public interface CatalogAuditRepository {
  /** Audit info of a single entity. */
  Optional<EntityAuditInfo> actualEntityAuditInfo(EntityId id);

  /** Audit info of a set of entities in batch. */
  List<EntityAuditInfo> actualEntityAuditInfos(Collection<EntityId> ids);
}
