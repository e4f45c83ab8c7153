/*
 * Declares what callers need from an open platform connection: running SQL with an optional abort
 * source, narrowing results to one set, row or value, metadata, a cached quoter, overrides, and a
 * query origin for logging.
 */
package com.quabevel.pro.platform.commonapi.query.execution;

import com.quabevel.pro.common.connectedproduct.ConnectedProduct;
import com.quabevel.pro.platform.commonapi.abort.AbortedSource;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.query.execution.audit.QueryOrigin;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderBaseResult;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderResultSet.ProviderResultRow;
import com.quabevel.pro.platform.commonapi.query.plan.representation.QueryPlanDataProviderResultRepresentation;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * An open connection of a platform instance that runs SQL. Failures of queries are {@link DataProviderException}s.
 */
public interface DataProvider extends AutoCloseable {

    /**
     * Every result the SQL returns, in order.
     */
    List<ProviderBaseResult> getProviderResults(String sql, @Nullable AbortedSource abortedSource,
                                                QueryExecutionOptions options);

    /**
     * The first value of the first row as text; empty when there is no row or the value is null.
     */
    Optional<String> getSingleValue(String sql, @Nullable AbortedSource abortedSource);

    /**
     * The rows of the first result set.
     */
    List<ProviderResultRow> getSingleResultRows(String sql, @Nullable AbortedSource abortedSource);

    /**
     * The first row of the first result set; throws a DataProviderException when there is none.
     */
    ProviderResultRow getSingleRowOrThrow(String sql, @Nullable AbortedSource abortedSource);

    /**
     * The first value of the one row the query returns, as the driver typed it.
     */
    default Object getSingleValueOrThrow(String sql, @Nullable AbortedSource abortedSource) {
        // The row must exist, but its value may be null; a row without columns throws from
        // getByIndex.
        return getSingleRowOrThrow(sql, abortedSource).getByIndex(0);
    }

    QueryPlanDataProviderResultRepresentation explainPlan(String query, @Nullable AbortedSource abortedSource);

    DatabaseMetaData getMetadata() throws SQLException;

    ConnectedProduct getProduct() throws SQLException;

    SqlQuoter getOrCreateAndCacheSqlQuoter();

    /**
     * Switches this connection to other objects, for example another database.
     */
    void applyConnectionOverrides(Map<String, Object> overrides);

    void setQueryOrigin(QueryOrigin queryOrigin);

    /**
     * Redeclared without a checked exception, so try-with-resources on a provider needs no catch
     * for Exception.
     */
    @Override
    void close();
}
