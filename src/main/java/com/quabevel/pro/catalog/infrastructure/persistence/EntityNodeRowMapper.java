/*
 * Turns one result row into an EntityNode, a lighter view than the entities built by EntityRows.
 * asset_type and folder_type are read as columns of their own instead of from the data JSON, and
 * no JSON is parsed.
 */
package com.quabevel.pro.catalog.infrastructure.persistence;

import com.quabevel.pro.catalog.api.representations.AssetType;
import com.quabevel.pro.catalog.api.representations.EntityType;
import com.quabevel.pro.catalog.api.representations.FolderType;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.EntityNode;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jdbi.v3.core.mapper.RowMapper;
import org.jdbi.v3.core.statement.StatementContext;

/** Maps id, folder_id, name, entity_type, owner, revision_id, asset_type and folder_type to an EntityNode. */
public class EntityNodeRowMapper implements RowMapper<EntityNode> {

    @Override
    public EntityNode map(ResultSet rs, StatementContext ctx) throws SQLException {
        // folder_id, asset_type and folder_type may be NULL and then stay null; the other columns
        // are read without checks. valueOf throws IllegalArgumentException for a name that is not
        // a constant of the enum.
        String folderId = rs.getString("folder_id");
        String assetType = rs.getString("asset_type");
        String folderType = rs.getString("folder_type");
        return new EntityNode(
                EntityId.fromString(rs.getString("id")),
                folderId == null ? null : EntityId.fromString(folderId),
                rs.getString("name"),
                EntityType.fromCode(rs.getString("entity_type")),
                rs.getString("owner"),
                rs.getLong("revision_id"),
                assetType == null ? null : AssetType.valueOf(assetType),
                folderType == null ? null : FolderType.valueOf(folderType));
    }
}
