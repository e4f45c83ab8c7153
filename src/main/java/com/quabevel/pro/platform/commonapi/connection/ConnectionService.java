/*
 * Contract platforms use to get JDBC connections. A connection comes either from stored connection
 * info, optionally reusing a pooled connection, or directly from resolved driver properties. Facts
 * about the server are stored and fetched per connection id and server key. clearCache drops those
 * facts, the pooled connections, or both, when a connection changes.
 */
package com.quabevel.pro.platform.commonapi.connection;

import com.quabevel.pro.platform.commonapi.connection.info.AbstractConnectionWithDatabaseInfo;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionChange;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionStringsAndProperties;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Opens JDBC connections for platform instances and keeps, per connection id, reusable connections and facts
 * learned about the server.
 */
public interface ConnectionService {

    /**
     * A cache key from the values that identify a server, for example "db.example.com:3306".
     */
    static String buildConnectionCacheInfoWithParameterValues(Object... values) {
        // Each value passes through String.valueOf, so a null adds the text null. The order of the
        // values is part of the key.
        return Arrays.stream(values).map(String::valueOf).collect(Collectors.joining(":"));
    }

    /**
     * @param useCachedConnection a connection of this connection id that was closed before is reused; closing
     *     the returned connection hands it back instead of closing it
     */
    Connection buildConnection(String connectionId, AbstractConnectionWithDatabaseInfo connectionInfo,
                               boolean useCachedConnection) throws SQLException;

    Connection buildConnectionByDriverProperties(ConnectionStringsAndProperties connectionStringsAndProperties,
                                                 DriverProperties driverProperties) throws SQLException;

    /**
     * What was stored with {@link #setServerInfo} for the server key, or null.
     */
    Object getServerInfo(String connectionId, String serverKey);

    <T> T setServerInfo(String connectionId, String serverKey, T serverInfo);

    /**
     * The change set selects what is dropped: cached server facts, pooled connections, or both.
     */
    void clearCache(String connectionId, Set<ConnectionChange> changes);

    /**
     * Adds what only the driver knows (its version) to the connection info.
     */
    AbstractConnectionWithDatabaseInfo supplementConnectionInfo(AbstractConnectionWithDatabaseInfo connectionInfo);
}
