/*
 * Adds four history-specific properties to each search result entry built from a
 * QueryHistoryIndexDocument. The LinkedHashMap keeps them in the order they are put.
 */
package com.quabevel.pro.queryhistory.search.core;

import com.quabevel.pro.search.api.representation.SearchResultEntryMapper;

import java.util.LinkedHashMap;
import java.util.Map;

/** History hits also tell the connection, the database and how the run ended. */
public class QueryHistoryResultMapper extends SearchResultEntryMapper<QueryHistoryIndexDocument> {

    static final String CONNECTION_ID_PROPERTY = "connection_id";
    static final String DATABASE_PROPERTY = "database";
    static final String STATUS_PROPERTY = "status";
    // Names the connection and database together, as the history's list of databases tells them apart.
    static final String DATABASE_KEY_PROPERTY = "database_key";

    @Override
    protected Map<String, Object> additionalProperties(final QueryHistoryIndexDocument document) {
        final Map<String, Object> properties = new LinkedHashMap<>();
        properties.put(CONNECTION_ID_PROPERTY, document.getConnectionId());
        // The database property is left out entirely, rather than set to null, when the entry ran
        // on the connection's default database.
        if (document.getDatabaseName() != null) {
            properties.put(DATABASE_PROPERTY, document.getDatabaseName());
        }
        // The status is sent by enum name, for example FAILED.
        properties.put(STATUS_PROPERTY, document.getStatus().name());
        // Example: connection c1 with database sales gives c1/sales, and c1 with no database gives
        // just c1.
        properties.put(DATABASE_KEY_PROPERTY, document.getDatabaseName() == null ? document.getConnectionId()
                : document.getConnectionId() + "/" + document.getDatabaseName());
        return properties;
    }
}
