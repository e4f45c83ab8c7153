/*
 * Declares what the rest of the application calls on one connection of a platform: its identity
 * and parameters, opening data providers with overrides, building connection info, the quoter for
 * user input and running handler commands. AbstractPlatformInstance implements the shared part.
 */
package com.quabevel.pro.platform.commonapi;

import com.cynerix.treesitter.lab.sql.SqlIdentifierSemantics;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;
import com.quabevel.pro.platform.commonapi.connection.info.AbstractConnectionWithDatabaseInfo;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.query.execution.DataProvider;
import com.quabevel.pro.platform.commonapi.query.execution.DataProviderCreationOptions;

import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;

/**
 * One connection of a platform, as the application uses it: connection info and data providers.
 */
public interface CommonPlatformInstance {

    /**
     * In AbstractPlatformInstance this is the id taken from the connection context.
     */
    String getConnectionId();

    PlatformInfo getPlatformInfo();

    ConnectionParameters getConnectionParameters();

    /**
     * Opens a connection with the given overrides (for example another database) applied.
     */
    DataProvider createDataProvider(Map<String, Object> connectionPropertiesOverrides,
                                    DataProviderCreationOptions options) throws SQLException;

    /**
     * Info built from the parameters and overrides alone.
     */
    AbstractConnectionWithDatabaseInfo createConnectionInfo(Map<String, Object> connectionPropertiesOverrides);

    /**
     * AbstractPlatformInstance implements this by passing the result of createConnectionInfo
     * through the connection service.
     */
    AbstractConnectionWithDatabaseInfo createCompleteConnectionInfo(Map<String, Object> connectionPropertiesOverrides);

    SqlQuoter getUserInputSqlQuoter();

    /**
     * Runs a command of the platform's command handler, such as the list of databases for a drop-down, on a
     * connection opened with the given overrides for it alone.
     */
    Object executeCommand(String commandKey, Map<String, Object> connectionOverrides) throws Exception;

    /** How the platform's SQL treats identifiers, for the language server; empty where the platform has none. */
    default Optional<SqlIdentifierSemantics> getSqlIdentifierSemantics() {
        return Optional.empty();
    }
}
