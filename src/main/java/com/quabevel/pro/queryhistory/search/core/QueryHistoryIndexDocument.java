/*
 * Index document for one history entry. The base class carries the entity id, title, content,
 * description and timestamp, and this subclass adds the user, connection, database and status.
 * Only the user id joins the indexed fields. The other three stay plain properties, which
 * QueryHistoryResultMapper reads through the Lombok getters.
 */
package com.quabevel.pro.queryhistory.search.core;

import com.quabevel.pro.queryhistory.api.representation.ExecutionStatus;
import com.quabevel.pro.search.api.index.AbstractIndexDocument;
import com.quabevel.pro.search.api.index.DocumentFieldType;

import java.time.Instant;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.Getter;

/** A statement of the query history in the search index: its SQL, where it ran and whose run it was. */
@Getter
public class QueryHistoryIndexDocument extends AbstractIndexDocument {

    private final String userId;
    private final String connectionId;
    @Nullable
    private final String databaseName;
    private final ExecutionStatus status;

    public QueryHistoryIndexDocument(final String entityId,
                                     final String title,
                                     final String content,
                                     final String description,
                                     final Instant timestamp,
                                     final String userId,
                                     final String connectionId,
                                     @Nullable final String databaseName,
                                     final ExecutionStatus status) {
        super(entityId, title, content, description, timestamp, null);
        this.userId = userId;
        this.connectionId = connectionId;
        this.databaseName = databaseName;
        this.status = status;
    }

    @Override
    public Map<String, Field> fields() {
        final Map<String, Field> fields = super.fields();
        // Adds the user id to the fields the base class returns, so super.fields() must return a
        // mutable map for this put to succeed.
        fields.put(USER_ID, new Field(DocumentFieldType.KEYWORD, userId));
        return fields;
    }
}
