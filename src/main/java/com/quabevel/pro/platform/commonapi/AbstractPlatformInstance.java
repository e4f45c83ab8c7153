/*
 * Shares the connection-level work of platform instances. createDataProvider leaves the connection
 * to the subclass's createPlatformDataProvider and then runs the connection's start script when
 * the options ask for it. executeCommand wraps a provider supplier in a command context. The SQL
 * quoter and identifier normalizer are built lazily from suppliers and kept in volatile fields, so
 * later calls and other threads reuse them. Subclasses supply the platform-specific connection,
 * the quoter and the cache key.
 */
package com.quabevel.pro.platform.commonapi;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.common.utils.ResourceUtils;
import com.quabevel.pro.platform.commonapi.command.handler.CommandExecutionContext;
import com.quabevel.pro.platform.commonapi.command.handler.CommandHandler;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;
import com.quabevel.pro.platform.commonapi.connection.ConnectionService;
import com.quabevel.pro.platform.commonapi.connection.DriverProperties;
import com.quabevel.pro.platform.commonapi.connection.info.AbstractConnectionWithDatabaseInfo;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionContext;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionStringsAndProperties;
import com.quabevel.pro.platform.commonapi.identifier.SqlIdentifierNormalizer;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.indexing.EntityToIndex;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.quabevel.pro.platform.commonapi.query.execution.DataProviderCreationOptions;
import com.quabevel.pro.platform.commonapi.query.execution.QueryExecutionOptions;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared part of the platform instances: it opens data providers (running the connection's start script when the
 * options ask for it) and caches the connection's quoter and identifier normalizer.
 */
public abstract class AbstractPlatformInstance implements CommonPlatformInstance {
    private static final Logger log = LoggerFactory.getLogger(AbstractPlatformInstance.class);

    protected final PlatformInfo platformInfo;
    protected final ConnectionParameters connectionParameters;
    protected final CommandHandler commandHandler;
    protected final ConnectionService connectionService;
    /**
     * Taken from the connection context at construction, so it always matches connectionContext.
     */
    protected final String connectionId;
    protected final ConnectionContext connectionContext;
    /**
     * Both caches are filled lazily without a lock. volatile makes a stored value visible to other
     * threads; two callers racing may each build one, and the later write stays.
     */
    private volatile SqlQuoter cachedSqlQuoter;
    private volatile SqlIdentifierNormalizer cachedSqlIdentifierNormalizer;

    protected AbstractPlatformInstance(PlatformInfo platformInfo, ConnectionParameters connectionParameters,
                                       CommandHandler commandHandler, ConnectionService connectionService,
                                       ConnectionContext connectionContext) {
        this.platformInfo = platformInfo;
        this.connectionParameters = connectionParameters;
        this.commandHandler = commandHandler;
        this.connectionService = connectionService;
        this.connectionContext = connectionContext;
        this.connectionId = connectionContext.connectionId();
    }

    @Override
    public String getConnectionId() {
        return connectionId;
    }

    @Override
    public PlatformInfo getPlatformInfo() {
        return platformInfo;
    }

    @Override
    public ConnectionParameters getConnectionParameters() {
        return connectionParameters;
    }

    @Override
    public DataProvider createDataProvider(Map<String, Object> connectionPropertiesOverrides,
                                           DataProviderCreationOptions options) throws SQLException {
        // The script runs only after the subclass has opened the provider, and any failure is
        // handled in runConnectionScript.
        DataProvider dataProvider = createPlatformDataProvider(connectionPropertiesOverrides, options);
        if (options.isRunScript()) {
            runConnectionScript(dataProvider);
        }
        return dataProvider;
    }

    /**
     * The connection's start script (for example SET statements) runs once on every new provider; a failure closes
     * the provider.
     */
    private void runConnectionScript(DataProvider dataProvider) {
        String script = connectionParameters.getScript();
        // A blank script leaves the provider untouched.
        if (CommonStringUtils.isBlank(script)) {
            return;
        }
        try {
            // The results are not kept, because only the effects of the script matter.
            dataProvider.getProviderResults(script, null, QueryExecutionOptions.EMPTY);
        } catch (RuntimeException e) {
            // The provider is closed before the exception is rethrown, so the caller never
            // receives a provider whose script failed; only runtime exceptions are caught here.
            ResourceUtils.safeClose(log, dataProvider);
            throw e;
        }
    }

    @Override
    public Object executeCommand(String commandKey, Map<String, Object> connectionOverrides) throws Exception {
        // The context gets a supplier rather than an open provider, so whether and when to connect
        // rests with the context and the handler. try-with-resources closes the context whether
        // execute returns or throws.
        try (var context = new CommandExecutionContext(this, () -> createDataProvider(connectionOverrides,
                DataProviderCreationOptions.TRY_CONNECT_WITH_RUNNING_SCRIPT), commandKey, connectionOverrides)) {
            return commandHandler.execute(context);
        }
    }

    @Override
    public AbstractConnectionWithDatabaseInfo createCompleteConnectionInfo(
            Map<String, Object> connectionPropertiesOverrides) {
        // createConnectionInfo builds the basic info from the overrides, and the connection
        // service then adds to it.
        return connectionService.supplementConnectionInfo(createConnectionInfo(connectionPropertiesOverrides));
    }

    /**
     * The quoter of this connection, built from a connection the first time and then kept.
     */
    public SqlQuoter getOrCreateSqlQuoter(Supplier<DataProvider> dataProviderSupplier) {
        // Read once into a local, so the null check and the return see the same value.
        SqlQuoter quoter = cachedSqlQuoter;
        if (quoter == null) {
            // The data provider supplier reaches the subclass only on this first build. A null
            // result isn't cached, so the next call builds again.
            quoter = getSqlQuoterSupplier(dataProviderSupplier).get();
            cachedSqlQuoter = quoter;
        }
        return quoter;
    }

    /**
     * Never builds anything; it stays empty until getOrCreateSqlQuoter has stored a quoter.
     */
    public Optional<SqlQuoter> getCachedSqlQuoter() {
        return Optional.ofNullable(cachedSqlQuoter);
    }

    /**
     * Follows the same lazy pattern as the quoter: the quoter supplier is called only while no
     * normalizer is cached, and its result goes through SqlIdentifierNormalizer.fromQuoter.
     */
    public SqlIdentifierNormalizer getOrCreateAndCacheSqlIdentifierNormalizer(Supplier<SqlQuoter> quoterSupplier) {
        SqlIdentifierNormalizer normalizer = cachedSqlIdentifierNormalizer;
        if (normalizer == null) {
            normalizer = SqlIdentifierNormalizer.fromQuoter(quoterSupplier.get());
            cachedSqlIdentifierNormalizer = normalizer;
        }
        return normalizer;
    }

    protected void validatePathToIndex(List<EntityToIndex> pathToIndex) {
        // A null or empty path is rejected with the message from Messages.
        if (pathToIndex == null || pathToIndex.isEmpty()) {
            throw new QuabevelRuntimeException(Messages.getPathToIndexIsEmptyMessage());
        }
    }

    /**
     * The key of the server information cached for this connection, built with
     * {@link ConnectionService#buildConnectionCacheInfoWithParameterValues}.
     */
    protected abstract String getConnectionCacheInfo();

    /**
     * getOrCreateSqlQuoter calls the returned supplier once for each build.
     */
    protected abstract Supplier<SqlQuoter> getSqlQuoterSupplier(Supplier<DataProvider> dataProviderSupplier);

    /**
     * Opens the connection itself; the start script is handled by createDataProvider, not here.
     */
    protected abstract DataProvider createPlatformDataProvider(Map<String, Object> connectionPropertiesOverrides,
                                                               DataProviderCreationOptions options) throws SQLException;

    protected abstract DataProvider createPlatformDataProviderFromConnectionProps(
            ConnectionStringsAndProperties connectionStringsAndProperties, DriverProperties driverProperties,
            Map<String, Object> connectionPropertiesOverrides) throws SQLException;
}
