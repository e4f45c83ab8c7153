package com.quabevel.pro.catalog.core.model;

import java.util.Collection;

public interface CatalogQueryService {
  /**
   * Returns a collection of all entities in the catalog.
   *
   * @return a collection of all entities as nodes.
   */
  Collection<EntityNode> getAllAsNodes();

  /**
   * Like getAllAsNodes, but limited to the subtree rooted at entityId rather than the whole
   * catalog.
   */
  Collection<EntityNode> getTopDownSubtreeAllAsNodes(final EntityId entityId);

  /**
   * Checks if a cyclic dependency exists between two entities.
   *
   * @param sourceId the ID of the source entity.
   * @param targetId the ID of the target entity.
   * @return `true` if a cyclic dependency exists, `false` otherwise.
   */
  boolean isCyclicDependencyExists(final EntityId sourceId, final EntityId targetId);
}
