/*
 * Turns stored Db2 connection parameters into a JDBC URL plus driver properties. The constructor
 * reads port, user, password, SSL, autocommit, timeout and database once, applying defaults for
 * port, timeout and database. It then checks the overrides. getConnectStringsAndProperties()
 * combines the URL from getConnectionString(), the set of keys that URL already holds, the user
 * and password properties, and the advanced parameters into one Db2ConnectionStringAndProperties.
 * copy() rebuilds an instance from the same parameters and carries the driver version across.
 */
package com.quabevel.pro.db2.jdbc;

import com.quabevel.amp.platformplugin.connectioninfo.UserSource;
import com.quabevel.pro.db2.Db2Platform;
import com.quabevel.pro.db2.Db2PlatformInfo;
import com.quabevel.pro.db2.jdbc.enums.Db2Authentication;
import com.quabevel.pro.db2.sql.Db2SqlQuoter;
import com.quabevel.pro.platform.commonapi.connection.CommonParameters;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;
import com.quabevel.pro.platform.commonapi.connection.ConnectionService;
import com.quabevel.pro.platform.commonapi.connection.SecurityParameters;
import com.quabevel.pro.platform.commonapi.connection.info.AbstractConnectionWithSchemaAndHostInfo;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionInfoConstructorMode;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionStringPurpose;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionStringsAndProperties;
import com.quabevel.pro.platform.commonapi.connection.info.ParameterValue;
import com.quabevel.pro.platform.commonapi.connection.info.ProviderConnectionDriverVersion;
import com.quabevel.pro.platform.commonapi.identifier.AbstractSqlQuoter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * JDBC connection info for Db2 connection
 */
public class Db2JdbcConnectionInfo extends AbstractConnectionWithSchemaAndHostInfo implements UserSource {
    /**
     * Fallback used by both the constructor and buildConnectionCacheInfoWithConnectionParameters
     * when no port is given, so both agree on 50001.
     */
    private static final int DEFAULT_PORT = 50001;
    //SSL - SSL
    private static final String INFO_PARAMETER_SSL = "ssl_connection";
    /**
     * URL key for the SSL flag; its value is the text "true" or "false" from isSslConnection().
     */
    private static final String CONNECTION_PARAMETER_SSL = "sslConnection";
    private static final String LABEL_SSL = "SSL Connection";

    //Autocommit - Advanced Option Autocommit
    public static final String URL_PARAMETER_PAIRS_SEPARATOR = ";";
    private static final String INFO_PARAMETER_AUTOCOMMIT = "autocommit";
    private static final String LABEL_AUTOCOMMIT = "Autocommit";

    //Connection timeout (sec) - Advanced Option Connection timeout(sec)
    private static final String INFO_PARAMETER_TIMEOUT = "connection_timeout";
    /**
     * With no timeout parameter, the URL gets connectionTimeout=0.
     */
    private static final int DEFAULT_TIMEOUT_SEC = 0;

    //Advanced Option Autocommit
    private static final String CONNECTION_PARAMETER_AUTOCOMMIT = "autocommit";
    // Advanced Option loginTimeout
    private static final String CONNECTION_PARAMETER_LOGIN_TIMEOUT = "connectionTimeout";
    // Advanced Option Default Schema
    private static final String CONNECTION_PARAMETER_CURRENT_SCHEMA = "currentSchema";

    private final int port;
    private final Db2Authentication authentication;
    private final String user;
    private final String password;
    private final boolean sslConnection;
    private final boolean autocommit;
    private final int loginTimeout;
    private final String database;

    /**
     * Public entry point; always uses INITIAL mode, so the given overrides are checked by
     * verifyOverrides.
     */
    public Db2JdbcConnectionInfo(ConnectionParameters connectionParameters, Map<String, Object> overrides) {
        this(connectionParameters, overrides, ConnectionInfoConstructorMode.INITIAL);
    }

    /**
     * Shared by the public constructor and copy(); copy() passes null overrides with COPY mode.
     */
    private Db2JdbcConnectionInfo(ConnectionParameters connectionParameters, Map<String, Object> overrides, ConnectionInfoConstructorMode mode) {
        super(Db2Platform.DB2, connectionParameters, overrides, false, Db2PlatformInfo.ROOT_ENTITY_CATEGORY, mode);
        // Every field is read here once; later changes to the parameters do not reach an existing
        // instance.
        this.port = getConnectionParameters().getIntegerValue(CommonParameters.INFO_PARAMETER_PORT).orElse(DEFAULT_PORT);
        // currently supported only standard authentication
        this.authentication = Db2Authentication.STANDARD;
        this.user = getConnectionParameters().getExistingStringValue(CommonParameters.INFO_PARAMETER_USER);
        this.password = getConnectionParameters().getExistingStringValue(CommonParameters.INFO_PARAMETER_PASSWORD);
        this.sslConnection = getConnectionParameters().getExistingBooleanValue(INFO_PARAMETER_SSL, LABEL_SSL);
        this.autocommit = getConnectionParameters().getExistingBooleanValue(INFO_PARAMETER_AUTOCOMMIT, LABEL_AUTOCOMMIT);
        this.loginTimeout = getConnectionParameters().getIntegerValue(INFO_PARAMETER_TIMEOUT, "Connection timeout (sec)").orElse(DEFAULT_TIMEOUT_SEC);
        // If no database parameter is set, the database name falls back to "BLUDB".
        this.database = getConnectionParameters().getStringValue(CommonParameters.INFO_PARAMETER_DATABASE).orElse("BLUDB");

        verifyOverrides(overrides);
    }

    /**
     * The cache info is built from host and port alone, so connections that differ only in
     * database, user or SSL get the same value. A missing host passes null through.
     */
    public static String buildConnectionCacheInfoWithConnectionParameters(ConnectionParameters connectionParameters) {
        return ConnectionService.buildConnectionCacheInfoWithParameterValues(
                connectionParameters.getStringValue(CommonParameters.INFO_PARAMETER_HOST).orElse(null),
                connectionParameters.getIntegerValue(CommonParameters.INFO_PARAMETER_PORT).orElse(DEFAULT_PORT)
        );
    }

    @Override
    protected Optional<String> getExtraOverrideDisplayName(String overrideKey) {
        // Db2 adds no display names of its own for override keys.
        return Optional.empty();
    }

    public static SecurityParameters getSensitiveParameters() {
        return SecurityParameters.USER_AND_PASSWORD;
    }

    @Override
    public Optional<String> getDefaultSchema() {
        // The default schema is always SYSIBM, whatever the parameters say.
        return Optional.of("SYSIBM");
    }

    @Override
    protected String getUrlParameterPairsSeparator() {
        return URL_PARAMETER_PAIRS_SEPARATOR;
    }

    @Override
    public Db2JdbcConnectionInfo copy() {
        // The constructor never sets driverVersion, so it is copied by hand after construction.
        Db2JdbcConnectionInfo result = new Db2JdbcConnectionInfo(connectionParameters, null, ConnectionInfoConstructorMode.COPY);
        result.driverVersion = driverVersion;
        return result;
    }

    @Override
    public ConnectionStringsAndProperties getConnectStringsAndProperties(ConnectionStringPurpose purpose, final ProviderConnectionDriverVersion driverVersion) {
        // Neither purpose nor the driverVersion argument is used; every purpose gets the same URL
        // and properties.
        return new ConnectionStringsAndProperties(
                new Db2ConnectionStringAndProperties(getConnectionString(), getConnectionStringParameters(), getProperties(),
                        getConnectionParameters().getAdvancedParameters(), getUrlParameterPairsSeparator(),
                        getLoginTimeout(), false));
    }

    @Override
    public String getTrackingAuthenticationMethod() {
        // Always reports STANDARD, because the constructor fixes authentication to that value.
        return authentication.toString();
    }

    private String getConnectionString() {
        String sslMode = String.valueOf(isSslConnection());
        String parameters = appendParameters(getUrlParameterPairsSeparator(),
                new ParameterValue(CONNECTION_PARAMETER_AUTOCOMMIT, Boolean.toString(isAutocommit())),
                new ParameterValue(CONNECTION_PARAMETER_LOGIN_TIMEOUT, Long.toString(getLoginTimeout()))
        );
        // The database name is unquoted first, so a quoted identifier does not carry its quotes
        // into the URL path.
        return String.format("jdbc:db2://%s:%s/%s:%s=%s%s%s%s%s",
                getHost(), getPort(), Db2SqlQuoter.unquoteDb2IdentifierifQuoted(getDatabase()),
                CONNECTION_PARAMETER_SSL, sslMode, getUrlParameterPairsSeparator(),
                getSchemaPart(), parameters, getUrlParameterPairsSeparator());
    }

    /**
     * Lists every key that getConnectionString() can write into the URL, and only those keys.
     */
    private static Set<String> getConnectionStringParameters() {
        return Set.of(CONNECTION_PARAMETER_SSL, CONNECTION_PARAMETER_CURRENT_SCHEMA,
                CONNECTION_PARAMETER_AUTOCOMMIT, CONNECTION_PARAMETER_LOGIN_TIMEOUT);
    }

    private String getSchemaPart() {
        // With a null schema this returns "", so currentSchema is left out. Otherwise the schema
        // goes through unquoteIdentifierIfQuoted with a double quote, and the pair ends with the
        // separator so the next pair can follow.
        return getSchema() != null ? String.format("%s=%s%s", CONNECTION_PARAMETER_CURRENT_SCHEMA, AbstractSqlQuoter.unquoteIdentifierIfQuoted(getSchema(), "\""), getUrlParameterPairsSeparator()) : "";
    }

    private LinkedHashMap<String, Object> getProperties() {
        LinkedHashMap<String, Object> properties = new LinkedHashMap<>();
        // A null user or password is left out rather than stored as a null property.
        if (getUser() != null) {
            properties.put("user", getUser());
        }
        if (getPassword() != null) {
            properties.put("password", getPassword());
        }
        return properties;
    }

    public int getPort() {
        return port;
    }

    public Db2Authentication getAuthentication() {
        return authentication;
    }

    @Override
    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public boolean isSslConnection() {
        return sslConnection;
    }

    public boolean isAutocommit() {
        return autocommit;
    }

    /**
     * The timeout is in seconds and is used twice: as connectionTimeout in the URL and as an
     * argument to Db2ConnectionStringAndProperties.
     */
    public int getLoginTimeout() {
        return loginTimeout;
    }

    public String getDatabase() {
        return database;
    }
}
