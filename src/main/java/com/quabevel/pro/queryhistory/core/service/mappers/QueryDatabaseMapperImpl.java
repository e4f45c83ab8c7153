/*
 * Implements QueryDatabaseMapper by copying the three components one to one into a new
 * representation.
 */
package com.quabevel.pro.queryhistory.core.service.mappers;

import com.quabevel.pro.queryhistory.api.representation.QueryDatabaseRepresentation;
import com.quabevel.pro.queryhistory.core.model.QueryDatabase;

import jakarta.inject.Named;
import jakarta.inject.Singleton;

@Singleton
@Named
public class QueryDatabaseMapperImpl implements QueryDatabaseMapper {

    @Override
    public QueryDatabaseRepresentation toDto(QueryDatabase database) {
        // A null row maps to null; toResponse would then put a null into its list rather than
        // fail.
        if ( database == null ) {
            return null;
        }

        return new QueryDatabaseRepresentation( database.connectionId(), database.databaseName(),
                database.lastUsed() );
    }
}
