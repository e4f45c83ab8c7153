/*
 * Serves as the query transformer that leaves SQL untouched, through one shared instance.
 */
package com.quabevel.amp.platformplugin.parsing;

import com.quabevel.pro.platform.commonapi.sql.parsing.SqlQueryTransformer;

/**
 * For platforms whose drivers run statements as written.
 */
public final class NoopSqlQueryTransformer implements SqlQueryTransformer {
    /**
     * The private constructor makes this the only instance, and it holds no state.
     */
    public static final NoopSqlQueryTransformer NO_OPERATION_SQL_QUERY_TRANSFORMER = new NoopSqlQueryTransformer();

    private NoopSqlQueryTransformer() {
    }

    @Override
    public String transform(String query) {
        // No rewriting at all: the argument itself is returned.
        return query;
    }
}
