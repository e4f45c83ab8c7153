/*
 * Converts between catalog_entity rows and the Entity model; the repository uses it for reads and
 * writes, and EntityHistoryRowMapper uses it for reads. Reading runs mapper, then entity over the
 * ResultSet, then entity over the parsed JSON, which picks the model class by entity type. Writing
 * goes through data, which puts back the same keys that reading looks up. Both directions take
 * Jackson's ObjectMapper from ObjectMapperJdbiConfig, so the JSON settings follow the Jdbi
 * configuration.
 */
package com.quabevel.pro.catalog.infrastructure.persistence;

import com.quabevel.pro.catalog.api.representations.AssetType;
import com.quabevel.pro.catalog.api.representations.EntityType;
import com.quabevel.pro.catalog.api.representations.FolderType;
import com.quabevel.pro.catalog.core.model.Asset;
import com.quabevel.pro.catalog.core.model.Entity;
import com.quabevel.pro.catalog.core.model.EntityId;
import com.quabevel.pro.catalog.core.model.Folder;
import com.quabevel.pro.catalog.core.model.ProjectAction;
import com.quabevel.pro.catalog.core.model.ProjectManifest;
import com.quabevel.pro.catalog.core.model.ScheduledEvent;
import com.quabevel.pro.catalog.core.model.SqlEntity;
import com.quabevel.pro.jdbi.api.json.ObjectMapperJdbiConfig;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;

import javax.annotation.Nullable;

import org.jdbi.v3.core.config.ConfigRegistry;
import org.jdbi.v3.core.mapper.RowMapper;

/**
 * Converts between catalog_entity rows and the model. The data column holds what the kind of
 * entity needs beyond the row's columns: folder_type for folders; asset_type and content for
 * assets; execution statistics for SQL entities and the error of a project action.
 */
final class EntityRows {
    /**
     * These are the keys of the data JSON. data and entity must use the same ones, or values that
     * are written will no longer be read back.
     */
    private static final String FOLDER_TYPE = "folder_type";
    private static final String ASSET_TYPE = "asset_type";
    private static final String CONTENT = "content";
    private static final String EXECUTION_COUNT = "execution_count";
    private static final String LAST_EXECUTED_AT = "last_executed_at";
    private static final String ERROR = "error";

    private EntityRows() {
    }

    /** Maps the columns id, folder_id, name, entity_type, owner, revision_id and data (when selected). */
    static RowMapper<Entity> mapper() {
        // The column check runs for every row, so one mapper serves queries with and without data.
        // Without data the entity gets its defaults: folder type null, content null and execution
        // count 0.
        return (rs, ctx) -> entity(rs, hasData(rs) ? rs.getString("data") : null, ctx.getConfig());
    }

    /**
     * The revision id is set after construction because the model constructors do not take it. A
     * null data value skips parsing entirely.
     */
    static Entity entity(ResultSet rs, @Nullable String data, ConfigRegistry config) throws SQLException {
        String folderId = rs.getString("folder_id");
        Entity entity = entity(
                EntityId.fromString(rs.getString("id")),
                folderId == null ? null : EntityId.fromString(folderId),
                rs.getString("name"),
                EntityType.fromCode(rs.getString("entity_type")),
                rs.getString("owner"),
                data == null ? null : readTree(config, data));
        entity.setRevisionId(rs.getLong("revision_id"));
        return entity;
    }

    private static Entity entity(EntityId id, EntityId folderId, String name, EntityType type, String owner,
                                 @Nullable JsonNode data) {
        // content is read for every type, but only the asset kinds below pass it on.
        String content = text(data, CONTENT);
        // The switch has no default, so it covers every EntityType constant; a new constant needs
        // a case here, or the code stops compiling.
        return switch (type) {
            case FOLDER -> new Folder(id, folderId, name, owner, enumOf(FolderType.class, text(data, FOLDER_TYPE)));
            case SQL_ENTITY -> {
                SqlEntity sql = new SqlEntity(id, folderId, name, owner, content,
                        enumOf(AssetType.class, text(data, ASSET_TYPE)));
                String lastExecuted = text(data, LAST_EXECUTED_AT);
                // path, unlike get, returns a missing node for an absent key, and its asLong is 0,
                // so data without a count reads as 0 executions. lastExecuted must be ISO-8601
                // text as Instant.toString writes it in data; other text makes Instant.parse
                // throw.
                sql.setExecutionStats(data == null ? 0 : data.path(EXECUTION_COUNT).asLong(),
                        lastExecuted == null ? null : Instant.parse(lastExecuted));
                yield sql;
            }
            case SCHEDULED_EVENT -> new ScheduledEvent(id, folderId, name, owner, content);
            case PROJECT_MANIFEST -> new ProjectManifest(id, folderId, name, owner, content);
            case PROJECT_ACTION -> {
                ProjectAction action = new ProjectAction(id, folderId, name, owner, content);
                action.setError(text(data, ERROR));
                yield action;
            }
            // These types can be stored but have no model class, so reading such a row always
            // throws.
            case UPLOAD_TEMPLATE, DATA_INSERT_TEMPLATE ->
                    throw new IllegalStateException("No model for catalog entities of type " + type);
        };
    }

    /** The data column's JSON for the entity. */
    static String data(Entity entity, ConfigRegistry config) {
        // Folders store only folder_type. Every asset stores asset_type and content, SqlEntity
        // adds the count and the last execution instant, and ProjectAction adds error. Any other
        // entity is written as {}. Null values are written as JSON null, which text reads back as
        // null.
        ObjectNode data = JsonNodeFactory.instance.objectNode();
        if (entity instanceof Folder folder) {
            data.put(FOLDER_TYPE, folder.getFolderType() == null ? null : folder.getFolderType().name());
        } else if (entity instanceof Asset<?> asset) {
            data.put(ASSET_TYPE, asset.getAssetType() == null ? null : asset.getAssetType().name());
            data.put(CONTENT, asset.getContent() == null ? null : asset.getContent().toString());
            if (asset instanceof SqlEntity sql) {
                data.put(EXECUTION_COUNT, sql.getExecutionCount());
                data.put(LAST_EXECUTED_AT, sql.getLastExecutedAt() == null ? null : sql.getLastExecutedAt().toString());
            } else if (asset instanceof ProjectAction action) {
                data.put(ERROR, action.getError());
            }
        }
        try {
            return objectMapper(config).writeValueAsString(data);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Cannot write the data of catalog entity " + entity.getId(), e);
        }
    }

    /**
     * The label is matched without regard to case, so a label such as DATA, as H2 may report it,
     * also counts.
     */
    private static boolean hasData(ResultSet rs) throws SQLException {
        var meta = rs.getMetaData();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            if ("data".equalsIgnoreCase(meta.getColumnLabel(i))) {
                return true;
            }
        }
        return false;
    }

    private static JsonNode readTree(ConfigRegistry config, String data) {
        try {
            return objectMapper(config).readTree(data);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unreadable catalog entity data", e);
        }
    }

    private static ObjectMapper objectMapper(ConfigRegistry config) {
        return config.get(ObjectMapperJdbiConfig.class).getObjectMapper();
    }

    @Nullable
    private static String text(@Nullable JsonNode data, String key) {
        // Absent data, a missing key and JSON null all give null. Any other value gives asText, so
        // a number such as 3 becomes "3".
        JsonNode value = data == null ? null : data.get(key);
        return value == null || value.isNull() ? null : value.asText();
    }

    @Nullable
    private static <E extends Enum<E>> E enumOf(Class<E> type, @Nullable String name) {
        // Enum.valueOf throws IllegalArgumentException for a stored name that is not a constant of
        // the enum.
        return name == null ? null : Enum.valueOf(type, name);
    }
}
