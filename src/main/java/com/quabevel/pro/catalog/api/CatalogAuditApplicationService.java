/*
 * Looks up current audit info for one entity by id or many by full name.
 */
package com.quabevel.pro.catalog.api;

import com.quabevel.pro.catalog.api.representations.EntityAuditInfoRepresentation;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

public interface CatalogAuditApplicationService {

  Optional<EntityAuditInfoRepresentation> actualEntityAuditInfo(@Nonnull String entityId);

  /**
   * Keys results by String instead of Optional per name.
   */
  Map<String, EntityAuditInfoRepresentation> actualEntityAuditInfos(@Nonnull Collection<String> fullNames);

}
