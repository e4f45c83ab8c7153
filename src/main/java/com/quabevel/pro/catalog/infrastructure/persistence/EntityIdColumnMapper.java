/*
 * Reads EntityId values from result columns for Jdbi, the reverse of EntityIdArgumentFactory; the
 * repository registers both.
 */
package com.quabevel.pro.catalog.infrastructure.persistence;

import com.quabevel.pro.catalog.core.model.EntityId;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.ColumnMapper;
import org.jdbi.v3.core.statement.StatementContext;

/** Reads a uuid text column as an EntityId; NULL stays null. */
public class EntityIdColumnMapper implements ColumnMapper<EntityId> {

    @Override
    public EntityId map(ResultSet r, int columnNumber, StatementContext ctx) throws SQLException {
        String uuid = r.getString(columnNumber);
        // Null is checked first, so EntityId.fromString only ever receives non-null text.
        return uuid == null ? null : EntityId.fromString(uuid);
    }
}
