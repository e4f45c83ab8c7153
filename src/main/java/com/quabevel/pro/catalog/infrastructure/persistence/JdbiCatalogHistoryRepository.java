/*
 * Reads the revision history of catalog entities: an entity's revisions, its version numbers, and
 * the latest revision of one or many entities. Versions come from
 * catalog_entity_version_reference, which pairs an entity and a revision with a version number,
 * while author, time and message come from catalog_revision. getEntityHistory builds its query by
 * hand through the SqlObject handle, and the other methods are declared SQL.
 */
package com.quabevel.pro.catalog.infrastructure.persistence;

import com.quabevel.pro.catalog.core.model.CatalogHistoryRepository;
import com.quabevel.pro.catalog.core.model.CatalogRevision;
import com.quabevel.pro.catalog.core.model.EntityHistoryEntry;
import com.quabevel.pro.catalog.core.model.EntityId;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.jdbi.v3.sqlobject.SqlObject;
import org.jdbi.v3.sqlobject.config.KeyColumn;
import org.jdbi.v3.sqlobject.config.RegisterArgumentFactory;
import org.jdbi.v3.sqlobject.config.RegisterColumnMapper;
import org.jdbi.v3.sqlobject.config.RegisterConstructorMapper;
import org.jdbi.v3.sqlobject.config.RegisterRowMapper;
import org.jdbi.v3.sqlobject.config.ValueColumn;
import org.jdbi.v3.sqlobject.customizer.Bind;
import org.jdbi.v3.sqlobject.customizer.BindList;
import org.jdbi.v3.sqlobject.statement.SqlQuery;

@RegisterArgumentFactory(EntityIdArgumentFactory.class)
@RegisterColumnMapper(EntityIdColumnMapper.class)
@RegisterRowMapper(EntityHistoryRowMapper.class)
@RegisterConstructorMapper(CatalogRevision.class)
public interface JdbiCatalogHistoryRepository extends CatalogHistoryRepository, SqlObject {
    @Override
    default Stream<EntityHistoryEntry> getEntityHistory(@Nonnull EntityId id) {
        // Joins each stored row of the entity with its revision and its version, newest version
        // first. The result is a lazy stream tied to the handle, so the caller should close it to
        // release the result set.
        return getHandle().createQuery("""
            SELECT
                ce.id, ce.folder_id, ce.name, ce.is_deleted,
                ce.entity_type, ce.entity_version, ce.owner,
                ce.revision_id, cr.author, cr.timestamp, cr.message, cr.details, cevr.version
            FROM catalog_entity ce
            INNER JOIN catalog_revision cr
            ON ce.revision_id = cr.id
            INNER JOIN catalog_entity_version_reference cevr
            ON ce.id = cevr.entity_id AND ce.revision_id = cevr.revision_id
            WHERE ce.id = :id
            ORDER BY cevr.version DESC
            """)
            .bind("id", id)
            .mapTo(EntityHistoryEntry.class)
            .stream();
    }

    /**
     * Takes the highest version by sorting in descending order and keeping one row.
     */
    @Override
    @SqlQuery("SELECT version FROM catalog_entity_version_reference WHERE entity_id = :id ORDER BY version DESC LIMIT 1")
    long latestVersionNumber(@Nonnull @Bind("id") EntityId id);

    /**
     * Ids with no row in catalog_entity_max_revision are missing from the returned map. The id
     * column is turned back into EntityId by the registered column mapper.
     */
    @Override
    @SqlQuery("""
        SELECT cr.timestamp AS timestamp, cmax.id AS id
        FROM catalog_entity_max_revision cmax
            INNER JOIN catalog_revision cr
                ON cmax.max_revision_id = cr.id
        WHERE cmax.id IN (<ids>)""")
    @KeyColumn("id")
    @ValueColumn("timestamp")
    Map<EntityId, Timestamp> entityIdToLatestRevisionTimestamp(@BindList Collection<EntityId> ids);

    /**
     * Follows the entity's max revision pointer to the full catalog_revision row, which is built
     * through the CatalogRevision constructor mapper.
     */
    @Override
    @SqlQuery("""
        SELECT cr.* FROM catalog_entity_max_revision cemr
        INNER JOIN catalog_revision cr ON cemr.max_revision_id = cr.id
        WHERE cemr.id = :id
        """)
    CatalogRevision getLatestEntityHistoryEntry(@Nonnull @Bind("id") EntityId id);

    /**
     * Looks up the version paired with one exact entity and revision.
     */
    @Override
    @SqlQuery("""
        SELECT cr.version FROM catalog_entity_version_reference cr
                          WHERE cr.entity_id = :id AND cr.revision_id = :revision_id
        """)
    long versionNumberFromRevision(@Nonnull @Bind("id") EntityId id, @Bind("revision_id") long revisionId);
}
