/*
 * Reads audit details for catalog entities: who created and last changed each one, when, its
 * current owner and its current version. The single-id lookup delegates to the batch query and
 * takes its first row, so both paths share one SQL statement and one set of mappers.
 */
package com.quabevel.pro.catalog.infrastructure.persistence;

import com.quabevel.pro.catalog.core.model.CatalogAuditRepository;
import com.quabevel.pro.catalog.core.model.EntityAuditInfo;
import com.quabevel.pro.catalog.core.model.EntityId;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.jdbi.v3.sqlobject.config.RegisterArgumentFactory;
import org.jdbi.v3.sqlobject.config.RegisterColumnMapper;
import org.jdbi.v3.sqlobject.config.RegisterConstructorMapper;
import org.jdbi.v3.sqlobject.customizer.BindList;
import org.jdbi.v3.sqlobject.statement.SqlQuery;

/**
 * The argument factory and column mapper convert EntityId to a SQL value when binding ids and back
 * again when reading the id column.
 */
@RegisterArgumentFactory(EntityIdArgumentFactory.class)
@RegisterColumnMapper(EntityIdColumnMapper.class)
@RegisterConstructorMapper(EntityAuditInfo.class)
public interface JdbiCatalogAuditRepository extends CatalogAuditRepository {
    @Override
    default Optional<EntityAuditInfo> actualEntityAuditInfo(EntityId id) {
        // Empty when the entity has no rows, or when its latest revision marks it deleted, because
        // the query drops such entities.
        return actualEntityAuditInfos(List.of(id)).stream().findFirst();
    }

    /**
     * The inner query reduces each requested id to its lowest and highest revision_id; for
     * revisions 3, 7 and 9 the created fields come from 3 and the updated fields from 9. Owner and
     * version come from the row at the highest revision, and the aliases match the EntityAuditInfo
     * constructor parameters. The result can be shorter than ids.
     */
    @Override
    @SqlQuery("""
        SELECT
            ce.id as id,
            actualRevision.author as updatedBy,
            actualRevision.timestamp as updatedAt,
            initialRevision.author as createdBy,
            initialRevision.timestamp as createdAt,
            actualEntity.owner as owner,
            cevr.version as version
        FROM (
            SELECT
                ce.id,
                MAX(ce.revision_id) as actual_revision,
                MIN(ce.revision_id) as initial_revision
            FROM catalog_entity ce
            WHERE ce.id IN (<ids>)
            GROUP BY ce.id
        ) ce
        INNER JOIN catalog_entity actualEntity
            ON ce.id = actualEntity.id AND ce.actual_revision = actualEntity.revision_id
        INNER JOIN catalog_revision actualRevision ON ce.actual_revision = actualRevision.id
        INNER JOIN catalog_revision initialRevision ON ce.initial_revision = initialRevision.id
        INNER JOIN catalog_entity_version_reference cevr
            ON ce.id = cevr.entity_id AND ce.actual_revision = cevr.revision_id
        WHERE actualEntity.is_deleted = FALSE
        """)
    List<EntityAuditInfo> actualEntityAuditInfos(@BindList Collection<EntityId> ids);
}
