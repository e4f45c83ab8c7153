/*
 * Copies each record field by field through the canonical constructors. Both records list the same
 * nine components in the same order, so each method is a positional copy. A component added to one
 * record has to be added to the other and to these constructor calls, or values land in the wrong
 * slot.
 */
package com.quabevel.pro.queryhistory.core.service.mappers;

import com.quabevel.pro.queryhistory.api.representation.QueryExecutionLogRepresentation;
import com.quabevel.pro.queryhistory.api.representation.QueryHistoryRepresentation;
import com.quabevel.pro.queryhistory.core.model.QueryHistory;

import jakarta.inject.Named;
import jakarta.inject.Singleton;

@Singleton
@Named
public class QueryHistoryMapperImpl implements QueryHistoryMapper {

    @Override
    public QueryHistory fromDto(QueryHistoryRepresentation history) {
        // In every method here, null in gives null out rather than an exception.
        if ( history == null ) {
            return null;
        }

        return new QueryHistory( history.userId(), history.executionId(), history.executionIndex(),
                history.connectionId(), history.databaseName(), history.queryText(), history.status(),
                history.startTimestamp(), history.executionLog() );
    }

    @Override
    public QueryHistoryRepresentation toDto(QueryHistory history) {
        if ( history == null ) {
            return null;
        }

        return new QueryHistoryRepresentation( history.userId(), history.executionId(), history.executionIndex(),
                history.connectionId(), history.databaseName(), history.queryText(), history.status(),
                history.startTimestamp(), history.executionLog() );
    }

    @Override
    public QueryExecutionLogRepresentation toQueryExecutionLog(QueryHistory history) {
        if ( history == null ) {
            return null;
        }

        // executionLog may be null, since the model marks it @Nullable, and it is copied as it is.
        return new QueryExecutionLogRepresentation( history.executionId(), history.executionIndex(),
                history.executionLog() );
    }
}
