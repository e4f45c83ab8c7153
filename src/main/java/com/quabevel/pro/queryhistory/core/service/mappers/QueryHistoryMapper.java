/*
 * MapStruct mapper between the QueryHistory model row and its API representation, in both
 * directions, plus a narrow view holding only an entry's log. The two record types share all nine
 * components by name.
 */
package com.quabevel.pro.queryhistory.core.service.mappers;

import com.quabevel.pro.queryhistory.api.representation.QueryExecutionLogRepresentation;
import com.quabevel.pro.queryhistory.api.representation.QueryHistoryRepresentation;
import com.quabevel.pro.queryhistory.api.representation.QueryHistoryResponseRepresentation;
import com.quabevel.pro.queryhistory.core.model.QueryHistory;

import java.util.List;

import org.mapstruct.Mapper;

@Mapper(componentModel = "jakarta")
public interface QueryHistoryMapper {

    QueryHistory fromDto(QueryHistoryRepresentation history);

    QueryHistoryRepresentation toDto(QueryHistory history);

    default QueryHistoryResponseRepresentation toResponse(List<QueryHistory> items) {
        return new QueryHistoryResponseRepresentation(items.stream().map(this::toDto).toList());
    }

    /**
     * Keeps only the execution id, the index and the log.
     */
    QueryExecutionLogRepresentation toQueryExecutionLog(QueryHistory history);
}
