/*
 * Adapts one Db2 connection to the platform framework: it builds JDBC connection info from the
 * stored parameters, quotes identifiers with one shared quoter and keys the connection cache by
 * host and port. Both data provider factories throw instead of returning, so any code that asks
 * this instance for a data provider fails with the exception built by noDataProvider. Connection
 * parameters and the connection service are held by AbstractPlatformInstance.
 */
package com.quabevel.pro.db2;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.db2.jdbc.Db2JdbcConnectionInfo;
import com.quabevel.pro.db2.sql.Db2SqlQuoter;
import com.quabevel.pro.platform.commonapi.AbstractPlatformInstance;
import com.quabevel.pro.platform.commonapi.command.handler.CommandHandler;
import com.quabevel.pro.platform.commonapi.connection.CommonParameters;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;
import com.quabevel.pro.platform.commonapi.connection.ConnectionService;
import com.quabevel.pro.platform.commonapi.connection.DriverProperties;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionContext;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionStringsAndProperties;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.model.CaseSensitivity;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.quabevel.pro.platform.commonapi.query.execution.DataProviderCreationOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * One Db2 connection, as far as its connection info: the plug-in has no data provider.
 */
public class Db2PlatformInstance extends AbstractPlatformInstance {
    // Unquoted names fold to upper case, so their case does not matter.
    private static final SqlQuoter SQL_QUOTER = new Db2SqlQuoter(CaseSensitivity.CASE_INSENSITIVE);

    public Db2PlatformInstance(Db2PlatformInfo platformInfo, ConnectionParameters connectionParameters,
                               CommandHandler commandHandler, ConnectionService connectionService,
                               ConnectionContext connectionContext) {
        super(platformInfo, connectionParameters, commandHandler, connectionService, connectionContext);
    }

    /**
     * The overrides are copied into a new map, so later changes to the caller's map do not reach
     * the connection info; a null map stays null.
     */
    @Override
    public Db2JdbcConnectionInfo createConnectionInfo(Map<String, Object> connectionPropertiesOverrides) {
        return new Db2JdbcConnectionInfo(connectionParameters,
                connectionPropertiesOverrides != null ? new HashMap<>(connectionPropertiesOverrides) : null);
    }

    @Override
    public SqlQuoter getUserInputSqlQuoter() {
        // The one static case-insensitive quoter serves user input as well as the framework's own
        // quoting.
        return SQL_QUOTER;
    }

    @Override
    protected String getConnectionCacheInfo() {
        // Only host and port are passed, with absent values as null; no database or user value
        // goes into the cache info.
        return ConnectionService.buildConnectionCacheInfoWithParameterValues(
                connectionParameters.getStringValue(CommonParameters.INFO_PARAMETER_HOST).orElse(null),
                connectionParameters.getIntegerValue(CommonParameters.INFO_PARAMETER_PORT).orElse(null));
    }

    @Override
    protected Supplier<SqlQuoter> getSqlQuoterSupplier(Supplier<DataProvider> dataProviderSupplier) {
        // The data provider supplier is never called, so quoting never needs a live connection;
        // this matters because this class cannot create one.
        return () -> SQL_QUOTER;
    }

    @Override
    protected DataProvider createPlatformDataProvider(Map<String, Object> connectionPropertiesOverrides,
                                                      DataProviderCreationOptions options) {
        // Always throws. When the exception reaches DatabaseConnectionInfoRpcService, its mapping
        // of QuabevelRuntimeException turns it into a validation error that carries the message.
        throw noDataProvider();
    }

    @Override
    protected DataProvider createPlatformDataProviderFromConnectionProps(
            ConnectionStringsAndProperties connectionStringsAndProperties, DriverProperties driverProperties,
            Map<String, Object> connectionPropertiesOverrides) {
        // Always throws, in the same way as the other factory, whatever properties are given.
        throw noDataProvider();
    }

    /**
     * A new exception is built on each call and thrown by the caller, so its stack trace starts at
     * the factory that asked.
     */
    private static QuabevelRuntimeException noDataProvider() {
        return new QuabevelRuntimeException("The Db2 plug-in builds connection strings only; it does not connect");
    }
}
