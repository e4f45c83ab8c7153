/*
 * MapStruct mapper from QueryDatabase rows to their API representation. toResponse maps each
 * element through toDto and wraps the result, keeping the list's order.
 */
package com.quabevel.pro.queryhistory.core.service.mappers;

import com.quabevel.pro.queryhistory.api.representation.QueryDatabaseRepresentation;
import com.quabevel.pro.queryhistory.api.representation.QueryDatabaseResponseRepresentation;
import com.quabevel.pro.queryhistory.core.model.QueryDatabase;

import java.util.List;

import org.mapstruct.Mapper;

@Mapper(componentModel = "jakarta")
public interface QueryDatabaseMapper {

    QueryDatabaseRepresentation toDto(QueryDatabase database);

    default QueryDatabaseResponseRepresentation toResponse(List<QueryDatabase> databases) {
        return new QueryDatabaseResponseRepresentation(databases.stream().map(this::toDto).toList());
    }
}
