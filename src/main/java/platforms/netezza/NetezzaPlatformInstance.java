/*
 * Represents one Netezza connection. It builds NetezzaJdbcConnectionInfo from the stored
 * parameters and supplies the case-insensitive quoter, while both data provider factories always
 * throw. Code that only needs connection strings or quoting works; anything that opens a data
 * provider fails with QuabevelRuntimeException.
 */
package platforms.netezza;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.platform.commonapi.AbstractPlatformInstance;
import com.quabevel.pro.platform.commonapi.command.handler.CommandHandler;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;
import com.quabevel.pro.platform.commonapi.connection.ConnectionService;
import com.quabevel.pro.platform.commonapi.connection.DriverProperties;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionContext;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionStringsAndProperties;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.quabevel.pro.platform.commonapi.query.execution.DataProviderCreationOptions;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import platforms.netezza.jdbc.NetezzaJdbcConnectionInfo;
import platforms.netezza.sql.NetezzaUserInputSqlQuoter;

/**
 * One Netezza connection, as far as its connection info: the plug-in has no data provider.
 */
public class NetezzaPlatformInstance extends AbstractPlatformInstance {
    public NetezzaPlatformInstance(NetezzaPlatformInfo platformInfo, ConnectionParameters connectionParameters,
                               CommandHandler commandHandler, ConnectionService connectionService,
                               ConnectionContext connectionContext) {
        super(platformInfo, connectionParameters, commandHandler, connectionService, connectionContext);
    }

    @Override
    public NetezzaJdbcConnectionInfo createConnectionInfo(Map<String, Object> connectionPropertiesOverrides) {
        // The overrides are copied into a new HashMap, so later changes to the caller's map don't
        // reach the connection info; a null map stays null.
        return new NetezzaJdbcConnectionInfo(connectionParameters,
                connectionPropertiesOverrides != null ? new HashMap<>(connectionPropertiesOverrides) : null);
    }

    @Override
    public SqlQuoter getUserInputSqlQuoter() {
        return NetezzaUserInputSqlQuoter.NETEZZA_INPUT_SQL_QUOTER;
    }

    @Override
    protected String getConnectionCacheInfo() {
        // The cache info comes from the connection parameters alone, so overrides passed to
        // createConnectionInfo play no part in it.
        return NetezzaJdbcConnectionInfo.buildConnectionCacheInfoWithConnectionParameters(connectionParameters);
    }

    @Override
    protected Supplier<SqlQuoter> getSqlQuoterSupplier(Supplier<DataProvider> dataProviderSupplier) {
        // The data provider supplier is ignored: the quoter is the same fixed instance used for
        // user input, so this method never calls the supplier.
        return () -> NetezzaUserInputSqlQuoter.NETEZZA_INPUT_SQL_QUOTER;
    }

    @Override
    protected DataProvider createPlatformDataProvider(Map<String, Object> connectionPropertiesOverrides,
                                                      DataProviderCreationOptions options) {
        throw noDataProvider();
    }

    @Override
    protected DataProvider createPlatformDataProviderFromConnectionProps(
            ConnectionStringsAndProperties connectionStringsAndProperties, DriverProperties driverProperties,
            Map<String, Object> connectionPropertiesOverrides) {
        throw noDataProvider();
    }

    /**
     * Returned rather than thrown so each caller can write "throw noDataProvider()", which lets
     * the compiler see that those methods never return normally.
     */
    private static QuabevelRuntimeException noDataProvider() {
        return new QuabevelRuntimeException("The Netezza plug-in builds connection strings only; it does not connect");
    }
}
