package com.quabevel.pro.catalog.api;

import com.quabevel.pro.catalog.core.model.EntityId;

import java.util.Collection;
import java.util.Optional;

import javax.annotation.Nullable;

public interface CatalogPersonalizedWorkspaceFqnGenerator {

  /**
   * By default no id is accepted; implementations override this to claim their ids.
   */
  default boolean accept(EntityId id) {
    return false;
  }

  boolean isDefault();

  Optional<String> getPersonalizedFqnById(EntityId id, @Nullable EntityId topParentId);

  /** Returns a generator prepared for FQN generation over the given batch of ids. */
  default CatalogPersonalizedWorkspaceFqnGenerator forBatch(Collection<EntityId> ids) {
    // The default returns the same instance, doing no batch preparation.
    return this;
  }

}
