/*
 * Wraps one JDBC connection whose platform selects a database and hands query execution to a
 * BasePlatformResultProvider. The single-result helpers are built on that provider's results.
 * Overrides are compared with the connection info's current parameters. A changed database
 * override is applied to the open connection through setCatalog before the info records it. The
 * SQL quoter is made on first use and cached, and the origin given to setQueryOrigin only changes
 * the run-query log line.
 */
package com.quabevel.pro.platform.commonapi.query.execution;

import com.quabevel.amp.platformplugin.dataprovider.enums.SetDatabaseContext;
import com.quabevel.pro.common.connectedproduct.ConnectedProduct;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.common.utils.ResourceUtils;
import com.quabevel.pro.platform.commonapi.abort.AbortedSource;
import com.quabevel.pro.platform.commonapi.connection.info.AbstractConnectionWithDatabaseInfo;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.query.execution.audit.QueryOrigin;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderBaseResult;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderResultSet;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderResultSet.ProviderResultRow;
import com.quabevel.pro.platform.commonapi.query.plan.representation.QueryPlanDataProviderResultRepresentation;
import com.quabevel.pro.platform.commonapi.sql.parsing.SqlProcessor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A data provider on a JDBC connection of a platform whose connections select a database.
 */
public abstract class AbstractDataProviderWithDatabase implements DataProvider {
    private static final Logger log = LoggerFactory.getLogger(AbstractDataProviderWithDatabase.class);

    private final AbstractConnectionWithDatabaseInfo connectionInfo;
    private final Connection connection;
    private final SqlProcessor sqlProcessor;
    private final BasePlatformResultProvider resultProvider;
    /**
     * Called with this provider when no quoter is cached yet, so it may read the provider, for
     * example its metadata.
     */
    private final Function<DataProvider, SqlQuoter> quoterSupplier;
    /**
     * Null until the first getOrCreateAndCacheSqlQuoter call; after that it is reused, among other
     * things for unquoting database names.
     */
    private SqlQuoter sqlQuoter;
    @Nullable
    private QueryOrigin queryOrigin;

    protected AbstractDataProviderWithDatabase(AbstractConnectionWithDatabaseInfo connectionInfo, Connection connection,
                                               SqlProcessor sqlProcessor, BasePlatformResultProvider resultProvider,
                                               Function<DataProvider, SqlQuoter> quoterSupplier) {
        this.connectionInfo = connectionInfo;
        this.connection = connection;
        this.sqlProcessor = sqlProcessor;
        this.resultProvider = resultProvider;
        this.quoterSupplier = quoterSupplier;
    }

    public AbstractConnectionWithDatabaseInfo getConnectionInfo() {
        return connectionInfo;
    }

    public SqlProcessor getSqlProcessor() {
        return sqlProcessor;
    }

    @Override
    public List<ProviderBaseResult> getProviderResults(String sql, @Nullable AbortedSource abortedSource,
                                                       QueryExecutionOptions options) {
        // The guard skips processQueryForLogging when info logging is off. With an origin whose
        // purpose is MCP, the line reads "Run query for MCP: " followed by the processed query.
        if (log.isInfoEnabled()) {
            log.info("Run query{}: {}", queryOrigin == null ? "" : " for " + queryOrigin.purpose(),
                    sqlProcessor.processQueryForLogging(sql));
        }
        return resultProvider.getProviderResults(sql, abortedSource, options);
    }

    @Override
    public Optional<String> getSingleValue(String sql, @Nullable AbortedSource abortedSource) {
        // Reads column 0 of the first row. A query with no result set at all throws from
        // getSingleResultRows instead of giving empty.
        return getSingleResultRows(sql, abortedSource).stream()
                .findFirst()
                .map(row -> row.getByIndex(0))
                .map(Object::toString);
    }

    @Override
    public List<ProviderResultRow> getSingleResultRows(String sql, @Nullable AbortedSource abortedSource) {
        // Results that carry only an affected-row count are skipped, so for "UPDATE t SET a = 1;
        // SELECT 1" the rows come from the SELECT. EMPTY options leave the row limit at 0, meaning
        // all rows.
        return getProviderResults(sql, abortedSource, QueryExecutionOptions.EMPTY).stream()
                .flatMap(result -> result.getResultSet().stream())
                .findFirst()
                .map(ProviderResultSet::getData)
                .orElseThrow(() -> new DataProviderException("The query returned no result set"));
    }

    @Override
    public ProviderResultRow getSingleRowOrThrow(String sql, @Nullable AbortedSource abortedSource) {
        // Rows after the first are ignored; an empty first result set throws, and so does the lack
        // of any result set.
        return getSingleResultRows(sql, abortedSource).stream()
                .findFirst()
                .orElseThrow(() -> new DataProviderException("The query returned no rows"));
    }

    @Override
    public QueryPlanDataProviderResultRepresentation explainPlan(String query, @Nullable AbortedSource abortedSource) {
        // Always throws here, naming the platform; platforms that can explain a plan need their
        // own override.
        throw new QuabevelRuntimeException("Explain plan is not supported for %s"
                .formatted(connectionInfo.getPlatform().getName()));
    }

    @Override
    public DatabaseMetaData getMetadata() throws SQLException {
        return connection.getMetaData();
    }

    @Override
    public ConnectedProduct getProduct() throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        return new ConnectedProduct(metaData.getDatabaseProductName(), metaData.getDatabaseProductVersion());
    }

    @Override
    public SqlQuoter getOrCreateAndCacheSqlQuoter() {
        if (sqlQuoter == null) {
            sqlQuoter = quoterSupplier.apply(this);
        }
        return sqlQuoter;
    }

    /**
     * Overrides equal to the connection's current values are skipped.
     */
    @Override
    public void applyConnectionOverrides(Map<String, Object> overrides) {
        overrides.forEach((name, value) -> {
            // A parameter the connection doesn't have reads as null, so any non-null override of
            // it is applied. For example, {database: sales} on a connection already on sales does
            // nothing.
            Object currentValue = connectionInfo.getConnectionParameters().getParameters().get(name);
            if (!overrideValueEquals(name, value, currentValue)) {
                applyConnectionOverride(name, value);
            }
        });
    }

    /**
     * Subclasses can override this to treat differently written values as equal, which skips the
     * override.
     */
    protected boolean overrideValueEquals(String overrideName, Object newValue, Object currentValue) {
        return Objects.equals(newValue, currentValue);
    }

    protected void applyConnectionOverride(String name, Object value) {
        // Only the root entity category's override name touches the open connection, and its value
        // must be a String or the cast fails. setDatabase runs before applyOverride, so a failing
        // setCatalog leaves the connection info on its old value.
        if (connectionInfo.getRootEntityCategory().getOverrideName().equals(name)) {
            setDatabase((String) value, SetDatabaseContext.OVERRIDE);
        }
        connectionInfo.applyOverride(name, value);
    }

    /**
     * Selects the database on the open connection.
     */
    protected void setDatabase(String database, SetDatabaseContext context) {
        // A null or blank name leaves the connection on its current database.
        if (CommonStringUtils.isBlank(database)) {
            return;
        }
        try {
            // The quoter strips identifier quotes because setCatalog takes the bare name. A driver
            // SQLException becomes a DataProviderException with the same message.
            connection.setCatalog(getOrCreateAndCacheSqlQuoter().unquoteIdentifierIfQuoted(database));
        } catch (SQLException e) {
            throw new DataProviderException(e.getMessage(), e);
        }
    }

    @Override
    public void setQueryOrigin(QueryOrigin queryOrigin) {
        this.queryOrigin = queryOrigin;
    }

    @Override
    public void close() {
        ResourceUtils.safeClose(log, connection);
    }
}
