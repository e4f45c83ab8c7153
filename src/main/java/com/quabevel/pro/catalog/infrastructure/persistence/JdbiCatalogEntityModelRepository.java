/*
 * Implements CatalogRepository as a Jdbi SqlObject over versioned catalog tables. Reads go to the
 * catalog_entity_actual_revision view and are mapped by EntityRows. Writes never change an item's
 * earlier rows: saveEntity and removeEntity both call newRevision first and then insertRow for
 * each entity, and insertRow also numbers the entity's versions. Parents, descendants and FQNs are
 * found with recursive SQL over the actual view, so the recursion stops at items that are not in
 * it. The registered EntityId argument factory and column mapper let ids be bound and read
 * directly.
 */
package com.quabevel.pro.catalog.infrastructure.persistence;

import com.quabevel.core.database.api.Dbms;
import com.quabevel.pro.catalog.core.model.CatalogRepository;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.EntityInfo;
import com.quabevel.pro.catalog.core.model.Folder;
import com.quabevel.pro.catalog.core.model.RevisionDetails;
import com.quabevel.pro.catalog.core.model.SqlEntity;
import com.quabevel.pro.jdbi.api.dbms.DbmsJdbiConfig;
import com.quabevel.pro.jdbi.api.json.ObjectMapperJdbiConfig;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.sqlobject.SqlObject;
import org.jdbi.v3.sqlobject.config.RegisterArgumentFactory;
import org.jdbi.v3.sqlobject.config.RegisterColumnMapper;

/**
 * The catalog store: one catalog_entity row per revision of an item, written under a
 * catalog_revision row; catalog_entity_actual_revision shows the latest live row of each item.
 * Saving stores a new revision of every given entity, and removing stores a deleted one of the
 * entity and everything below it. Entities are always read with their data.
 */
@RegisterArgumentFactory(EntityIdArgumentFactory.class)
@RegisterColumnMapper(EntityIdColumnMapper.class)
public interface JdbiCatalogEntityModelRepository extends CatalogRepository, SqlObject {
    /**
     * getFqnsByIds keeps only the paths whose last step is this id.
     */
    EntityId ROOT_FOLDER_ID = Folder.ROOT_FOLDER_ENTITY_ID;

    /**
     * Both fragments name the row source ce, so every query built from COLUMNS, including the
     * recursive ones, must alias its source ce.
     */
    String COLUMNS = "ce.id, ce.folder_id, ce.name, ce.entity_type, ce.owner, ce.revision_id, ce.data";
    String ACTUAL = "catalog_entity_actual_revision ce";

    @Override
    @Deprecated
    default void updateEntityData(SqlEntity entity) {
        // Passing null leaves the details of the revision as they are.
        updateEntityData(entity, null);
    }

    @Override
    default List<Entity> getAllWithoutContent() {
        return entities("SELECT " + COLUMNS + " FROM " + ACTUAL + " ORDER BY ce.name", Map.of());
    }

    @Override
    @Nullable
    default EntityInfo getEntityInfoById(EntityId id) {
        return this.<Entity>getEntityById(id)
                .map(e -> new EntityInfo(e.getId(), e.getFolderId(), e.getName(), e.getEntityType(), e.getOwner(),
                        e.getRevisionId()))
                .orElse(null);
    }

    @Override
    default Collection<EntityId> getAllAssetIds() {
        // Everything that is not a folder counts as an asset here, matched on the stored type code
        // 'folder'.
        return getHandle().createQuery("SELECT ce.id FROM " + ACTUAL + " WHERE ce.entity_type <> 'folder'")
                .mapTo(EntityId.class)
                .list();
    }

    @Override
    default Collection<Entity> allEntitiesOwnedByUser(String userId) {
        return entities("SELECT " + COLUMNS + " FROM " + ACTUAL + " WHERE ce.owner = :owner", Map.of("owner", userId));
    }

    @Override
    default long numberOfAssetsByType(List<String> entityType) {
        return getHandle().createQuery("SELECT COUNT(*) FROM " + ACTUAL + " WHERE ce.entity_type IN (<types>)")
                .bindList("types", entityType)
                .mapTo(Long.class)
                .one();
    }

    @Override
    default Collection<EntityId> getAllAssetIdsByType(List<String> entityType) {
        return getHandle().createQuery("SELECT ce.id FROM " + ACTUAL + " WHERE ce.entity_type IN (<types>)")
                .bindList("types", entityType)
                .mapTo(EntityId.class)
                .list();
    }

    /** The callers pass (limit, offset), so that is how the two numbers are read. */
    @Override
    default Collection<Entity> getAllAssetsByType(List<String> entityType, int limit, int offset) {
        // ORDER BY ce.id gives the pages a fixed order, so consecutive offsets neither repeat nor
        // skip rows while the data stays unchanged.
        return getHandle().createQuery("SELECT " + COLUMNS + " FROM " + ACTUAL
                        + " WHERE ce.entity_type IN (<types>) ORDER BY ce.id LIMIT :limit OFFSET :offset")
                .bindList("types", entityType)
                .bind("limit", limit)
                .bind("offset", offset)
                .map(EntityRows.mapper())
                .list();
    }

    @Override
    default Collection<Entity> getEntitiesByIds(Collection<EntityId> ids) {
        // An empty IN list is not valid SQL, so an empty request returns before any query runs.
        if (ids.isEmpty()) {
            return List.of();
        }
        return getHandle().createQuery("SELECT " + COLUMNS + " FROM " + ACTUAL + " WHERE ce.id IN (<ids>)")
                .bindList("ids", List.copyOf(ids))
                .map(EntityRows.mapper())
                .list();
    }

    /** The author of the item's first revision. */
    @Override
    default Optional<String> getEntityCreator(EntityId entityId) {
        // The query reads catalog_entity, not the actual view, and sorts by revision id in
        // ascending order, so an item that has since been removed still has a creator.
        return getHandle().createQuery("""
                SELECT cr.author FROM catalog_entity ce
                INNER JOIN catalog_revision cr ON cr.id = ce.revision_id
                WHERE ce.id = :id ORDER BY ce.revision_id LIMIT 1""")
                .bind("id", entityId)
                .mapTo(String.class)
                .findOne();
    }

    @Override
    default Map<EntityId, String> getEntityCreators(Collection<EntityId> entityIds) {
        Map<EntityId, String> creators = new LinkedHashMap<>();
        // Runs one query per id. Ids with no stored row are left out, and the map keeps the order
        // of entityIds.
        entityIds.forEach(id -> getEntityCreator(id).ifPresent(creator -> creators.put(id, creator)));
        return creators;
    }

    /** The data is read either way: it also holds what the item's kind needs besides its content. */
    @Override
    @SuppressWarnings("unchecked")
    default <T extends Entity> Optional<T> getEntityById(EntityId id, boolean withContent) {
        // The cast is unchecked: a T that does not match the stored kind fails only where the
        // caller uses the value.
        return (Optional<T>) entities("SELECT " + COLUMNS + " FROM " + ACTUAL + " WHERE ce.id = :id", Map.of("id", id))
                .stream()
                .findFirst();
    }

    /** The item as that exact revision stored it; a revision that removed it gives empty. */
    @Override
    @SuppressWarnings("unchecked")
    default <T extends Entity> Optional<T> getEntityById(EntityId id, long revisionId) {
        // Reads catalog_entity itself rather than the actual view, so any older revision in which
        // the item was live can be fetched.
        return (Optional<T>) getHandle().createQuery("SELECT " + COLUMNS
                        + " FROM catalog_entity ce WHERE ce.id = :id AND ce.revision_id = :revision AND ce.is_deleted = FALSE")
                .bind("id", id)
                .bind("revision", revisionId)
                .map(EntityRows.mapper())
                .findOne();
    }

    /**
     * The names from below parentFolderId down to the item, as "/a/b"; "/" for parentFolderId
     * itself, and empty when the item is not below it.
     */
    @Override
    default Optional<String> getFqnById(EntityId id, EntityId parentFolderId) {
        // Walks the path nearest first, collecting names until it meets parentFolderId, then
        // reverses them. For c in b in a in P, the steps c, b, a, P give names [c, b, a] at P,
        // reversed to "/a/b/c". If id is P itself, the first step matches with no names and the
        // result is "/". An item that is not in the actual view has no path and gives empty.
        List<PathStep> path = paths(List.of(id)).getOrDefault(id, List.of());
        List<String> names = new ArrayList<>();
        for (PathStep step : path) {
            if (step.id().equals(parentFolderId)) {
                Collections.reverse(names);
                return Optional.of("/" + String.join("/", names));
            }
            names.add(step.name());
        }
        return Optional.empty();
    }

    /** FQNs from the root by uuid; items that are removed or not below the root are left out. */
    @Override
    default Map<String, String> getFqnsByIds(Collection<EntityId> ids) {
        Map<String, String> fqns = new LinkedHashMap<>();
        if (ids.isEmpty()) {
            return fqns;
        }
        paths(ids).forEach((id, path) -> {
            // Only a path that ends at the root counts, and the root's own name is dropped before
            // joining. Item y in folder x in the root has path y, x, root and yields "/x/y"; the
            // root itself yields "/".
            if (!path.isEmpty() && path.get(path.size() - 1).id().equals(ROOT_FOLDER_ID)) {
                // The copy into an ArrayList is needed because toList returns an unmodifiable list
                // and reverse changes the list in place.
                List<String> names = new ArrayList<>(path.subList(0, path.size() - 1).stream().map(PathStep::name).toList());
                Collections.reverse(names);
                fqns.put(id.getUuid(), "/" + String.join("/", names));
            }
        });
        return fqns;
    }

    /** Walks the names of fqn down from parentFolderId; overrideType restricts the last one to that entity type. */
    @Override
    default Optional<Entity> getEntityByFqn(String fqn, EntityId parentFolderId, @Nullable String overrideType) {
        // Empty segments are dropped, so "/a//b/" is walked as a then b, while "" and "/" name no
        // child at all.
        List<String> names = List.of(fqn.split("/")).stream().filter(name -> !name.isEmpty()).toList();
        if (names.isEmpty()) {
            return getEntityById(parentFolderId);
        }
        EntityId current = parentFolderId;
        Entity found = null;
        for (int i = 0; i < names.size(); i++) {
            // Only the last segment is restricted by overrideType; the segments before it match
            // items of any type.
            String type = i == names.size() - 1 ? overrideType : null;
            Optional<Entity> child = childByName(current, names.get(i), type);
            if (child.isEmpty()) {
                // A single missing segment ends the walk with empty.
                return Optional.empty();
            }
            found = child.get();
            current = found.getId();
        }
        return Optional.ofNullable(found);
    }

    @Override
    default Optional<Entity> getEntityByName(EntityId parentFolderId, String name) {
        return childByName(parentFolderId, name, null);
    }

    /** Locks the rows of the folder, so that callers adding to it in other transactions wait. */
    @Override
    default void lockName(EntityId parentFolderId, String name) {
        // FOR UPDATE locks every stored revision row of the folder until the transaction ends, and
        // list is what runs the query. Only the folder is locked, so callers that lock the same
        // folder wait for each other whatever name they add.
        getHandle().createQuery("SELECT revision_id FROM catalog_entity WHERE id = :id FOR UPDATE")
                .bind("id", parentFolderId)
                .mapTo(Long.class)
                .list();
    }

    @Override
    default Optional<String> getEntityName(EntityId id) {
        return getHandle().createQuery("SELECT ce.name FROM " + ACTUAL + " WHERE ce.id = :id")
                .bind("id", id)
                .mapTo(String.class)
                .findOne();
    }

    @Override
    default Optional<String> getEntityName(EntityId id, long revisionId) {
        // This query reads catalog_entity without an is_deleted filter, so the revision that
        // removed an item still gives its name.
        return getHandle().createQuery("SELECT name FROM catalog_entity WHERE id = :id AND revision_id = :revision")
                .bind("id", id)
                .bind("revision", revisionId)
                .mapTo(String.class)
                .findOne();
    }

    @Override
    default Map<EntityId, Entity> getEntitiesWithParentsByIds(List<EntityId> currentParents) {
        // Entities and their parents share one map, so a folder above several requested items
        // appears once, at its first position. allParentFolders also returns the item itself,
        // which puts the same entry again. One recursive query runs per found entity.
        Map<EntityId, Entity> result = new LinkedHashMap<>();
        for (Entity entity : getEntitiesByIds(currentParents)) {
            result.put(entity.getId(), entity);
            allParentFolders(entity.getId()).forEach(parent -> result.put(parent.getId(), parent));
        }
        return result;
    }

    @Override
    default Map<EntityId, Entity> getParentWithChildrenById(EntityId id) {
        Map<EntityId, Entity> result = new LinkedHashMap<>();
        // The parent comes first when it is live. Its children follow in name order, and they are
        // returned even when the parent is not in the actual view.
        getEntityById(id).ifPresent(parent -> result.put(id, parent));
        directChildEntities(id).forEach(child -> result.put(child.getId(), child));
        return result;
    }

    /** The item itself, then the folders above it, nearest first, up to and with the root. */
    @Override
    default Collection<Entity> allParentFolders(EntityId entityId) {
        // Depth 0 is the item itself, and each step up adds 1. The recursion stops at a NULL
        // folder_id or at a parent that is not in the actual view.
        return entities("""
                WITH RECURSIVE parents (id, folder_id, depth) AS (
                    SELECT ce.id, ce.folder_id, 0 FROM catalog_entity_actual_revision ce WHERE ce.id = :id
                    UNION ALL
                    SELECT p.id, p.folder_id, c.depth + 1
                    FROM parents c JOIN catalog_entity_actual_revision p ON p.id = c.folder_id
                )
                SELECT %s FROM parents h JOIN catalog_entity_actual_revision ce ON ce.id = h.id
                ORDER BY h.depth""".formatted(COLUMNS), Map.of("id", entityId));
    }

    /** Everything below the item, at any depth. */
    @Override
    default Collection<Entity> allChildEntities(EntityId id) {
        // descendants starts from the direct children, so the item itself is not included.
        return entities(descendants("") + " ORDER BY ce.name", Map.of("id", id));
    }

    @Override
    default Collection<EntityId> allChildEntityIdsOfType(EntityId id, String type) {
        return entities(descendants(" AND ce.entity_type = :type"), Map.of("id", id, "type", type))
                .stream()
                .map(Entity::getId)
                .toList();
    }

    @Override
    @SuppressWarnings("unchecked")
    default <T extends Entity> Collection<T> directChildEntitiesOfType(EntityId id, String type) {
        return (Collection<T>) entities("SELECT " + COLUMNS + " FROM " + ACTUAL
                + " WHERE ce.folder_id = :id AND ce.entity_type = :type ORDER BY ce.name", Map.of("id", id, "type", type));
    }

    @Override
    default Collection<Entity> directChildEntities(EntityId id) {
        return entities("SELECT " + COLUMNS + " FROM " + ACTUAL + " WHERE ce.folder_id = :id ORDER BY ce.name",
                Map.of("id", id));
    }

    /** Stores one new revision by userId holding the given entities, and sets their revisionId to it. */
    @Override
    default void saveEntity(String userId, @Nullable String comment, @Nullable RevisionDetails details,
                            Entity... entities) {
        // The map is keyed by id, so an entity passed twice is stored once: it keeps its first
        // position and holds the last instance given.
        Map<EntityId, Entity> byId = new LinkedHashMap<>();
        for (Entity entity : entities) {
            byId.put(entity.getId(), entity);
        }
        // The revision row is written even when no entities are given, and every row of this call
        // shares this one revision id.
        long revision = newRevision(userId, comment, details);
        byId.values().forEach(entity -> {
            insertRow(entity, revision, false);
            // Setting revisionId here lets updateEntityData later address exactly the row written
            // for this entity.
            entity.setRevisionId(revision);
        });
    }

    /** Rewrites the data of the entity's stored revision in place, without a new revision. */
    @Override
    default int updateEntityData(Entity entity, @Nullable RevisionDetails revisionDetails) {
        Handle h = getHandle();
        // The details belong to the revision, which every entity saved in it shares; null leaves
        // them unchanged.
        if (revisionDetails != null) {
            h.createUpdate("UPDATE catalog_revision SET details = <details> WHERE id = :revision")
                    .define("details", json(h, "details"))
                    .bind("details", detailsJson(h, revisionDetails))
                    .bind("revision", entity.getRevisionId())
                    .execute();
        }
        // Returns the number of entity rows changed, which is 0 when no row has this id and
        // revision. No new version number is assigned.
        return h.createUpdate("UPDATE catalog_entity SET data = <data> WHERE id = :id AND revision_id = :revision")
                .define("data", json(h, "data"))
                .bind("data", EntityRows.data(entity, h.getConfig()))
                .bind("id", entity.getId())
                .bind("revision", entity.getRevisionId())
                .execute();
    }

    /**
     * Stores a revision in which the entity and everything below it are removed. The caller is not
     * passed in, so the revision's author is "system"; the message says what was removed.
     */
    @Override
    default Collection<EntityId> removeEntity(Entity entity, String commitMessage) {
        List<Entity> removed = new ArrayList<>();
        removed.add(entity);
        // The removal list is the entity followed by all its descendants in name order, and the
        // returned ids keep that order. Each removal row copies the entity's current fields and
        // data, with is_deleted set.
        removed.addAll(allChildEntities(entity.getId()));
        long revision = newRevision("system", commitMessage, null);
        removed.forEach(e -> insertRow(e, revision, true));
        return removed.stream().map(Entity::getId).toList();
    }

    @Override
    default long getMaxRevisionIdForTree(EntityId rootEntity) {
        // The tree holds the root and its live descendants. The result is the largest
        // max_revision_id that catalog_entity_max_revision has for those ids, or 0 when there is
        // none, for example when the root is not live.
        return getHandle().createQuery("""
                WITH RECURSIVE tree (id) AS (
                    SELECT ce.id FROM catalog_entity_actual_revision ce WHERE ce.id = :id
                    UNION ALL
                    SELECT c.id FROM tree t JOIN catalog_entity_actual_revision c ON c.folder_id = t.id
                )
                SELECT COALESCE(MAX(m.max_revision_id), 0) FROM catalog_entity_max_revision m
                WHERE m.id IN (SELECT id FROM tree)""")
                .bind("id", rootEntity)
                .mapTo(Long.class)
                .one();
    }

    /**
     * bindMap binds each entry by name, so the keys must match the :name parameters in sql.
     */
    private List<Entity> entities(String sql, Map<String, ?> arguments) {
        return getHandle().createQuery(sql)
                .bindMap(arguments)
                .map(EntityRows.mapper())
                .list();
    }

    /**
     * condition is appended after the WHERE clause, so it must start with AND, and callers may add
     * ORDER BY after it. The recursion follows folder_id links downward through the actual view
     * only.
     */
    private String descendants(String condition) {
        return """
                WITH RECURSIVE children (id) AS (
                    SELECT ce.id FROM catalog_entity_actual_revision ce WHERE ce.folder_id = :id
                    UNION ALL
                    SELECT c.id FROM children h JOIN catalog_entity_actual_revision c ON c.folder_id = h.id
                )
                SELECT %s FROM %s WHERE ce.id IN (SELECT id FROM children)""".formatted(COLUMNS, ACTUAL) + condition;
    }

    private Optional<Entity> childByName(EntityId folderId, String name, @Nullable String type) {
        Map<String, Object> arguments = new LinkedHashMap<>();
        arguments.put("folderId", folderId);
        arguments.put("name", name);
        if (type != null) {
            arguments.put("type", type);
        }
        // Sorting by entity_type makes the choice stable when items of different kinds share a
        // name: the smallest type code wins.
        return entities("SELECT " + COLUMNS + " FROM " + ACTUAL + " WHERE ce.folder_id = :folderId AND ce.name = :name"
                + (type == null ? "" : " AND ce.entity_type = :type") + " ORDER BY ce.entity_type", arguments)
                .stream()
                .findFirst();
    }

    /** For each id, the item and the folders above it with their names, nearest first. */
    private Map<EntityId, List<PathStep>> paths(Collection<EntityId> ids) {
        // One recursive query serves all ids. Rows are sorted by start_id and then by depth, so
        // each list runs from the item upward, nearest first. Ids that are not in the actual view
        // get no entry.
        Map<EntityId, List<PathStep>> paths = new LinkedHashMap<>();
        getHandle().createQuery("""
                WITH RECURSIVE up (start_id, id, folder_id, name, depth) AS (
                    SELECT ce.id, ce.id, ce.folder_id, ce.name, 0 FROM catalog_entity_actual_revision ce
                    WHERE ce.id IN (<ids>)
                    UNION ALL
                    SELECT u.start_id, p.id, p.folder_id, p.name, u.depth + 1
                    FROM up u JOIN catalog_entity_actual_revision p ON p.id = u.folder_id
                )
                SELECT start_id, id, name FROM up ORDER BY start_id, depth""")
                .bindList("ids", List.copyOf(ids))
                .map((rs, ctx) -> Map.entry(EntityId.fromString(rs.getString("start_id")),
                        new PathStep(EntityId.fromString(rs.getString("id")), rs.getString("name"))))
                .forEach(step -> paths.computeIfAbsent(step.getKey(), k -> new ArrayList<>()).add(step.getValue()));
        return paths;
    }

    /**
     * details is placed through a template, so the same SQL casts it to jsonb on PostgreSQL. The
     * timestamp is taken at call time, and the generated id column becomes the revision id.
     */
    private long newRevision(String author, @Nullable String message, @Nullable RevisionDetails details) {
        Handle h = getHandle();
        return h.createUpdate("""
                INSERT INTO catalog_revision (author, timestamp, message, details)
                VALUES (:author, :timestamp, :message, <details>)""")
                .define("details", json(h, "details"))
                .bind("author", author)
                .bind("timestamp", Instant.now())
                .bind("message", message)
                .bind("details", detailsJson(h, details))
                .executeAndReturnGeneratedKeys("id")
                .mapTo(Long.class)
                .one();
    }

    private void insertRow(Entity entity, long revision, boolean deleted) {
        Handle h = getHandle();
        // entity_version is always written as 1 here; the per-entity count comes from the second
        // insert.
        h.createUpdate("""
                INSERT INTO catalog_entity (id, revision_id, folder_id, name, is_deleted, entity_type, entity_version, owner, data)
                VALUES (:id, :revision, :folderId, :name, :deleted, :type, 1, :owner, <data>)""")
                .define("data", json(h, "data"))
                .bind("id", entity.getId())
                .bind("revision", revision)
                .bind("folderId", entity.getFolderId())
                .bind("name", entity.getName())
                .bind("deleted", deleted)
                .bind("type", entity.getEntityType().getCode())
                .bind("owner", entity.getOwner())
                .bind("data", EntityRows.data(entity, h.getConfig()))
                .execute();
        // Numbers the row one higher than the entity's highest version so far, starting at 1: an
        // entity with versions 1 to 3 gets 4. Removal rows are numbered as well.
        h.createUpdate("""
                INSERT INTO catalog_entity_version_reference (entity_id, revision_id, version)
                SELECT :id, :revision, COALESCE(MAX(version), 0) + 1
                FROM catalog_entity_version_reference WHERE entity_id = :id""")
                .bind("id", entity.getId())
                .bind("revision", revision)
                .execute();
    }

    /** The named parameter as a JSON value: PostgreSQL's columns are jsonb, H2's are text. */
    private static String json(Handle h, String parameter) {
        // define puts this text where <data> or <details> stands, CAST(:data AS jsonb) on
        // PostgreSQL and :data elsewhere, while the value itself is still bound as a string.
        return h.getConfig(DbmsJdbiConfig.class).getTargetDatabase() == Dbms.POSTGRES
                ? "CAST(:" + parameter + " AS jsonb)"
                : ":" + parameter;
    }

    @Nullable
    private static String detailsJson(Handle h, @Nullable RevisionDetails details) {
        try {
            // A null details value binds SQL NULL rather than the JSON text null.
            return details == null ? null : h.getConfig(ObjectMapperJdbiConfig.class).getObjectMapper().writeValueAsString(details);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Cannot write revision details", e);
        }
    }

    /** One item on the way up from an item to the root. */
    record PathStep(EntityId id, String name) {
    }
}
