/*
 * Loads catalog entities as tree nodes from the latest-revision view, either all of them or those
 * along the path through one entity, and checks folder hierarchies for cycles. Queries are Jdbi
 * templates: asset_type and folder_type are read from the JSON data column with an expression
 * chosen for the target database, and recursive CTEs follow folder_id links. The root folder is
 * left out of every node list.
 */
package com.quabevel.pro.catalog.infrastructure.persistence;

import com.quabevel.core.database.api.Dbms;
import com.quabevel.pro.catalog.core.model.CatalogQueryService;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.EntityNode;
import com.quabevel.pro.jdbi.api.dbms.DbmsJdbiConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.statement.Query;
import org.jdbi.v3.sqlobject.SqlObject;
import org.jdbi.v3.sqlobject.config.RegisterArgumentFactory;
import org.jdbi.v3.sqlobject.config.RegisterColumnMapper;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.statement.SqlQuery;

@RegisterArgumentFactory(EntityIdArgumentFactory.class)
@RegisterColumnMapper(EntityIdColumnMapper.class)
@RegisterRowMapper(EntityNodeRowMapper.class)
public interface JdbiCatalogQueryService extends CatalogQueryService, SqlObject {
    @Override
    default Collection<EntityNode> getAllAsNodes() {
        Handle h = getHandle();
        // The target database decides which JSON expression is spliced into the template below.
        Dbms db = h.getConfig(DbmsJdbiConfig.class).getTargetDatabase();

        return h.createQuery("""
            SELECT
                ce.id,
                ce.folder_id,
                ce.name,
                ce.entity_type,
                ce.owner,
                ce.revision_id,
                <assetTypeProjection> AS asset_type,
                <folderTypeProjection> AS folder_type
            FROM catalog_entity_actual_revision ce
            WHERE ce.id <> :rootId
            """)
            .define("assetTypeProjection", assetTypeProjection(db))
            .define("folderTypeProjection", folderTypeProjection(db))
            .bind("rootId", JdbiCatalogEntityModelRepository.ROOT_FOLDER_ID)
            .mapTo(EntityNode.class).list();
    }

    @Override
    default Collection<EntityNode> getTopDownSubtreeAllAsNodes(EntityId id) {
        // Both walks run on one handle; rows from the upward walk come first in the list, then
        // rows from the downward walk.
        return withHandle(h -> {
            var result = new ArrayList<EntityNode>();
            // walk up to the ancestors, then down to the descendants
            result.addAll(subtreeEntityNodes(h, id, "h.folder_id = c.id"));
            // This join picks every row whose folder_id is the current id, so children,
            // grandchildren and so on are collected.
            result.addAll(subtreeEntityNodes(h, id, "h.id = c.folder_id"));
            return result;
        });
    }

    @Nonnull
    private static List<EntityNode> subtreeEntityNodes(Handle h, EntityId id, String hierarchyDirection) {
        Dbms db = h.getConfig(DbmsJdbiConfig.class).getTargetDatabase();

        // The anchor row is the entity itself. The recursive part repeats the join given as
        // hierarchyDirection until no new rows appear, and the final select fetches full node data
        // for every id it reaches.
        var sql = """
        WITH RECURSIVE
        hierarchy (folder_id, id) AS (
            SELECT ce.folder_id AS folder_id, ce.id AS id
            FROM catalog_entity_actual_revision ce WHERE id = :id
            UNION ALL
            SELECT c.folder_id, c.id
            FROM hierarchy h
            JOIN catalog_entity_actual_revision c ON <hierarchy_direction>
        )
        SELECT
            ce.id,
            ce.folder_id,
            ce.name,
            ce.entity_type,
            ce.owner,
            ce.revision_id,
            <assetTypeProjection> AS asset_type,
            <folderTypeProjection> AS folder_type
        FROM catalog_entity_actual_revision ce
        JOIN hierarchy h ON h.id = ce.id
        WHERE ce.id <> :rootId
        """;

        // try-with-resources closes the Query once list() has read all rows.
        try (Query q = h.createQuery(sql)) {
            return q
                .define("assetTypeProjection", assetTypeProjection(db))
                .define("folderTypeProjection", folderTypeProjection(db))
                .define("hierarchy_direction", hierarchyDirection)
                .bind("id", id)
                .bind("rootId", JdbiCatalogEntityModelRepository.ROOT_FOLDER_ID)
                .mapTo(EntityNode.class)
                .list();
        }
    }

    @Nonnull
    private static String folderTypeProjection(Dbms db) {
        // H2 reads the JSON key with json_extract_path_text and any other database uses the ->>
        // operator; both yield text.
        return db == Dbms.H2
            ? "json_extract_path_text(ce.data, 'folder_type')"
            : "ce.data ->> 'folder_type'";
    }

    @Nonnull
    private static String assetTypeProjection(Dbms db) {
        return db == Dbms.H2
            ? "json_extract_path_text(ce.data, 'asset_type')"
            : "ce.data ->> 'asset_type'";
    }

    /**
     * Walks down from id through all of its descendants and reports whether target is among them.
     * The anchor row already counts, so passing the same id as target returns true.
     */
    @Override
    @SqlQuery("""
        SELECT EXISTS(
            WITH RECURSIVE hierarchy (parent, child, type, title) AS (
                SELECT ce.folder_id, ce.id, ce.entity_type, ce.name
                FROM catalog_entity_actual_revision ce WHERE id = :id
                UNION ALL
                SELECT c.folder_id, c.id, c.entity_type, c.name FROM hierarchy h
                JOIN catalog_entity_actual_revision c ON h.child = c.folder_id
            )
            SELECT * FROM hierarchy WHERE child = :target)""")
    boolean isCyclicDependencyExists(EntityId id, EntityId target);
}
