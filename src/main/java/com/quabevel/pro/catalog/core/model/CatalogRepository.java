package com.quabevel.pro.catalog.core.model;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

public interface CatalogRepository {

  /**
   * Deprecated overload taking SqlEntity. The Entity overload below also accepts revision details
   * and returns an int.
   */
  @Deprecated
  void updateEntityData(final SqlEntity entity);

  List<Entity> getAllWithoutContent();

  EntityInfo getEntityInfoById(final EntityId id);

  /**
   * Retrieve ids of all assets
   *
   * @return Collection of ids of all assets
   */
  Collection<EntityId> getAllAssetIds();

  /**
   * Returns all entities owned by a user
   *
   * @param userId id of a user
   * @return Collection of all entities owned by user with id userId
   */
  Collection<Entity> allEntitiesOwnedByUser(String userId);

  /**
   * Returns count of assets by type
   *
   * @param entityType entity types of the assets to count
   * @return Number of assets
   */
  long numberOfAssetsByType(final List<String> entityType);

  /**
   * Returns ids of all assets of type entityType
   *
   * @param entityType entity types of the assets
   * @return Collection of ids of the assets
   */
  Collection<EntityId> getAllAssetIdsByType(List<String> entityType);

  Collection<Entity> getAllAssetsByType(List<String> entityType, int start, int size);

  Collection<Entity> getEntitiesByIds(Collection<EntityId> ids);

  Optional<String> getEntityCreator(final EntityId entityId);

  Map<EntityId, String> getEntityCreators(final Collection<EntityId> entityIds);

  /**
   * Loads the entity without its content.
   */
  default <T extends Entity> Optional<T> getEntityById(final EntityId id) {
    return getEntityById(id, false);
  }

  <T extends Entity> Optional<T> getEntityById(final EntityId id, boolean withContent);

  <T extends Entity> Optional<T> getEntityById(final EntityId id, long revisionId);

  /**
   * Resolves the FQN relative to the root folder.
   */
  default Optional<String> getFqnById(final EntityId id) {
    return getFqnById(id, Folder.ROOT_FOLDER_ENTITY_ID);
  }

  Optional<String> getFqnById(final EntityId id, EntityId parentFolderId);

  Map<String, String> getFqnsByIds(Collection<EntityId> ids);

  /**
   * Looks up relative to the root folder, with no type override.
   */
  default Optional<Entity> getEntityByFqn(final String fqn) {
    return getEntityByFqn(fqn, Folder.ROOT_FOLDER_ENTITY_ID);
  }

  /**
   * Passes a null overrideType.
   */
  default Optional<Entity> getEntityByFqn(final String fqn, final EntityId parentFolderId) {
    return getEntityByFqn(fqn, parentFolderId, null);
  }

  Optional<Entity> getEntityByFqn(
      final String fqn, final EntityId parentFolderId, @Nullable final String overrideType);

  Optional<Entity> getEntityByName(final EntityId parentFolderId, final String name);

  void lockName(EntityId parentFolderId, String name);

  Optional<String> getEntityName(final EntityId id);

  Optional<String> getEntityName(final EntityId id, long revisionId);

  Map<EntityId, Entity> getEntitiesWithParentsByIds(final List<EntityId> currentParents);

  Map<EntityId, Entity> getParentWithChildrenById(EntityId id);

  Collection<Entity> allParentFolders(EntityId entityId);

  Collection<Entity> allChildEntities(final EntityId id);

  Collection<EntityId> allChildEntityIdsOfType(EntityId id, String type);

  <T extends Entity> Collection<T> directChildEntitiesOfType(EntityId id, String type);

  Collection<Entity> directChildEntities(final EntityId id);

  /**
   * Saves with no comment and no revision details.
   */
  default void saveEntity(final String userId, final Entity... entity) {
    saveEntity(userId, null, null, entity);
  }

  void saveEntity(
      final String userId,
      @Nullable final String comment,
      @Nullable final RevisionDetails details,
      final Entity... entities);

  int updateEntityData(final Entity entity, @Nullable RevisionDetails revisionDetails);

  Collection<EntityId> removeEntity(final Entity entity, final String commitMessage);

  long getMaxRevisionIdForTree(final EntityId rootEntity);
}
