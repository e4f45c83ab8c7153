/*
 * Resolves a JDBC driver for a connection, then asks the connection info for its URL alternatives
 * for that driver's version. It connects through the first alternative that works, optionally
 * going through DataSourcePoolStorage so connections are reused. Driver resolution prefers the
 * stored driver id and otherwise loads the platform's provided driver classes by reflection.
 * Server facts live in a per-connection concurrent map kept apart from the pool. clearCache
 * empties one or the other according to the ConnectionChange set.
 */
package com.quabevel.pro.platform.commonapi.connection;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.platform.commonapi.connection.auth.kerberos.KerberosConnection;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverManager;
import com.quabevel.pro.platform.commonapi.connection.driver.PlatformDriverRegistry;
import com.quabevel.pro.platform.commonapi.connection.info.AbstractConnectionWithDatabaseInfo;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionChange;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionStringPurpose;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionStringsAndProperties;
import com.quabevel.pro.platform.commonapi.connection.info.ProviderConnectionDriverVersion;
import com.quabevel.pro.platform.commonapi.connection.pool.DataSourcePoolStorage;
import com.quabevel.pro.platform.commonapi.query.execution.model.ConnectionStringAndProperties;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects through the driver the connection names. A connection without a stored driver uses the platform's
 * provided driver class when that class is on the application's class path.
 */
@Singleton
public class ConnectionServiceImpl implements ConnectionService {
    private static final Logger log = LoggerFactory.getLogger(ConnectionServiceImpl.class);

    private final PlatformDriverManager driverManager;
    private final PlatformDriverRegistry driverRegistry;
    private final DataSourcePoolStorage dataSourcePoolStorage;
    /**
     * The outer key is the connection id and the inner key the server key. Both levels are
     * ConcurrentHashMaps, so storing a null server info throws NullPointerException.
     */
    private final Map<String, Map<String, Object>> serverInfoByConnection = new ConcurrentHashMap<>();

    @Inject
    public ConnectionServiceImpl(PlatformDriverManager driverManager, PlatformDriverRegistry driverRegistry,
                                 DataSourcePoolStorage dataSourcePoolStorage) {
        this.driverManager = driverManager;
        this.driverRegistry = driverRegistry;
        this.dataSourcePoolStorage = dataSourcePoolStorage;
    }

    @Override
    public Connection buildConnection(String connectionId, AbstractConnectionWithDatabaseInfo connectionInfo,
                                      boolean useCachedConnection) throws SQLException {
        // The driver is resolved first because the connection strings depend on its major and
        // minor version.
        Driver driver = getDriver(connectionInfo);
        ConnectionStringsAndProperties connectionStrings = connectionInfo.getConnectStringsAndProperties(
                ConnectionStringPurpose.CONNECTION, toDriverVersion(driver));
        // Without caching, each call opens a new connection that the caller owns and must close.
        if (!useCachedConnection) {
            return connect(connectionStrings, driver);
        }
        // The key combines the driver id with the first URL and its properties, so connections
        // built from different settings under one connection id are not mixed.
        String key = cacheKey(connectionInfo.getDriverId(), connectionStrings);
        // take yields a connection handed back earlier under this key, or null. On null a fresh
        // connection is opened and registered with pooled.
        Connection cached = dataSourcePoolStorage.take(connectionId, key);
        return cached != null ? cached
                : dataSourcePoolStorage.pooled(connectionId, key, connect(connectionStrings, driver));
    }

    @Override
    public Connection buildConnectionByDriverProperties(ConnectionStringsAndProperties connectionStringsAndProperties,
                                                        DriverProperties driverProperties) throws SQLException {
        // No pooling here: the caller owns the result and must close it.
        return connect(connectionStringsAndProperties, driverProperties.getDriver());
    }

    @Override
    public Object getServerInfo(String connectionId, String serverKey) {
        // An unknown connection id falls back to an empty map, so the result is null rather than
        // an exception.
        return serverInfoByConnection.getOrDefault(connectionId, Map.of()).get(serverKey);
    }

    @Override
    public <T> T setServerInfo(String connectionId, String serverKey, T serverInfo) {
        // computeIfAbsent creates the inner map once per connection id. Returning the value lets
        // callers store a fact and use it in one expression.
        serverInfoByConnection.computeIfAbsent(connectionId, id -> new ConcurrentHashMap<>()).put(serverKey, serverInfo);
        return serverInfo;
    }

    @Override
    public void clearCache(String connectionId, Set<ConnectionChange> changes) {
        // Each flag is checked on its own, so a set with both clears both and an empty set clears
        // nothing.
        if (changes.contains(ConnectionChange.SERVER_INFO)) {
            serverInfoByConnection.remove(connectionId);
        }
        if (changes.contains(ConnectionChange.CONNECTIONS)) {
            dataSourcePoolStorage.clear(connectionId);
        }
    }

    @Override
    public AbstractConnectionWithDatabaseInfo supplementConnectionInfo(AbstractConnectionWithDatabaseInfo connectionInfo) {
        try {
            // Resolving the driver may load a class or fail. The checked SQLException is rethrown
            // unchecked with the same message.
            connectionInfo.setDriverVersion(toDriverVersion(getDriver(connectionInfo)));
            return connectionInfo;
        } catch (SQLException e) {
            throw new QuabevelRuntimeException(e.getMessage(), e);
        }
    }

    private Driver getDriver(AbstractConnectionWithDatabaseInfo connectionInfo) throws SQLException {
        String driverId = connectionInfo.getDriverId();
        // A stored driver id always wins; the provided class names are consulted only when no id
        // is stored.
        if (!CommonStringUtils.isBlank(driverId)) {
            return driverManager.getExistingDriverById(driverId);
        }
        var classNames = driverRegistry.getProvidedDriverClassNames(connectionInfo.getPlatform());
        // Classes are tried in the registry's order and the first one that loads is used. A
        // missing class is only logged at debug level so the next can be tried. Any other
        // reflection failure stops the search.
        for (String className : classNames) {
            try {
                return (Driver) Class.forName(className, true, getClass().getClassLoader())
                        .getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                log.debug("Driver class {} is not on the class path", className);
            } catch (ReflectiveOperationException e) {
                throw new SQLException("Driver class %s can't be loaded".formatted(className), e);
            }
        }
        // Reached when the list is empty or none of its classes is on the class path; the message
        // lists every name that was tried.
        throw new SQLException("No driver is chosen for the connection and no %s driver (%s) is on the class path"
                .formatted(connectionInfo.getPlatform().getName(), String.join(", ", classNames)));
    }

    /**
     * The alternatives are tried in order; when none connects, the first failure of a URL the driver accepts
     * (else the first failure) is thrown with the others suppressed.
     */
    private static Connection connect(ConnectionStringsAndProperties connectionStrings, Driver driver)
            throws SQLException {
        SQLException failure = null;
        for (ConnectionStringAndProperties alternative : connectionStrings.alternatives()) {
            try {
                return connect(alternative, driver);
            } catch (SQLException e) {
                // A real connection error replaces an earlier URL-not-accepted failure as the one
                // reported. For example, if A is rejected and B then fails to log in, B is thrown
                // with A suppressed. Any later failure is only added to the current one as
                // suppressed.
                if (failure instanceof UrlNotAcceptedException && !(e instanceof UrlNotAcceptedException)) {
                    e.addSuppressed(failure);
                    failure = e;
                } else if (failure == null) {
                    failure = e;
                } else {
                    failure.addSuppressed(e);
                }
            }
        }
        // An empty alternatives list ends up here with the generic error, since the loop never
        // sets a failure.
        throw failure != null ? failure : new SQLException("No connection string is given");
    }

    private static Connection connect(ConnectionStringAndProperties connectionString, Driver driver)
            throws SQLException {
        Properties properties = toProperties(connectionString);
        // Kerberized strings go through KerberosConnection, which receives the driver and the
        // URL's parameter separator. The null-result check below applies only to the plain path.
        if (connectionString.isKerberized()) {
            return new KerberosConnection(connectionString.getConnectionString(), properties, driver,
                    connectionString.getUrlParameterPairsSeparator()).getConnection();
        }
        Connection connection = driver.connect(connectionString.getConnectionString(), properties);
        // Per the JDBC Driver contract, connect returns null when the URL is not meant for this
        // driver. Turning that into UrlNotAcceptedException lets the alternatives loop rank it
        // below real errors.
        if (connection == null) {
            throw new UrlNotAcceptedException("Driver %s does not accept the URL %s".formatted(
                    driver.getClass().getName(), connectionString.getConnectionString()));
        }
        return connection;
    }

    /**
     * Marker type used only to rank failures in the alternatives loop.
     */
    private static class UrlNotAcceptedException extends SQLException {
        UrlNotAcceptedException(String message) {
            super(message);
        }
    }

    private static Properties toProperties(ConnectionStringAndProperties connectionString) {
        var properties = new Properties();
        // Advanced properties are put after the regular ones, so an advanced value overrides a
        // form value with the same key. Null values are skipped because Properties rejects null.
        connectionString.getProperties().forEach((key, value) -> putIfNotNull(properties, key, value));
        connectionString.getAdvancedProperties().forEach((key, value) -> putIfNotNull(properties, key, value));
        return properties;
    }

    private static void putIfNotNull(Properties properties, String key, Object value) {
        if (value != null) {
            properties.setProperty(key, value.toString());
        }
    }

    private static ProviderConnectionDriverVersion toDriverVersion(Driver driver) {
        // Only the major and minor versions are kept.
        return new ProviderConnectionDriverVersion(driver.getMajorVersion(), driver.getMinorVersion());
    }

    /**
     * Connections are reused only for the same driver, URL and properties.
     */
    private static String cacheKey(String driverId, ConnectionStringsAndProperties connectionStrings) {
        // Only the first alternative forms the key. An empty alternatives list fails here with
        // IndexOutOfBoundsException before connect is reached.
        var first = connectionStrings.alternatives().get(0);
        return driverId + "|" + first.getConnectionString() + "|" + toProperties(first);
    }
}
