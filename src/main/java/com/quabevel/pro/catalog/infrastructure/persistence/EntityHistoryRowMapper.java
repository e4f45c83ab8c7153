/*
 * Builds one history entry per result row. The entity part comes from EntityRows with no data, and
 * the revision columns, the deletion flag and the version fill the rest, so revisions that removed
 * an item appear in the history too.
 */
package com.quabevel.pro.catalog.infrastructure.persistence;

import com.quabevel.pro.catalog.core.model.EntityHistoryEntry;
import com.quabevel.pro.catalog.core.model.RevisionDetails;
import com.quabevel.pro.jdbi.api.json.ObjectMapperJdbiConfig;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

/**
 * Maps a catalog_entity row joined with its revision (author, timestamp, message, details) and its
 * version to an EntityHistoryEntry. The entity carries what the columns hold, without data.
 */
public class EntityHistoryRowMapper implements RowMapper<EntityHistoryEntry> {

    @Override
    public EntityHistoryEntry map(ResultSet rs, StatementContext ctx) throws SQLException {
        // A NULL details column stays null. Otherwise the text is parsed with the object mapper
        // from the Jdbi config, and unreadable JSON becomes an IllegalStateException.
        String details = rs.getString("details");
        // The timestamp column must not be NULL, because toInstant is called on it directly.
        return new EntityHistoryEntry(
                EntityRows.entity(rs, null, ctx.getConfig()),
                rs.getString("author"),
                rs.getTimestamp("timestamp").toInstant(),
                rs.getString("message"),
                rs.getBoolean("is_deleted"),
                rs.getLong("version"),
                details == null ? null : readDetails(ctx, details));
    }

    private static RevisionDetails readDetails(StatementContext ctx, String details) {
        try {
            return ctx.getConfig(ObjectMapperJdbiConfig.class).getObjectMapper().readValue(details, RevisionDetails.class);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unreadable revision details", e);
        }
    }
}
