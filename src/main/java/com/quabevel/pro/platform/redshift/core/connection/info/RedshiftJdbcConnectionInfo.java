/*
 * Turns one connection's parameters, together with any overrides, into two connection strings for
 * the driver. Port, user, password and login timeout are read once in the constructor, which also
 * sets the Redshift root and next-to-root categories and the name comparison rule. The same
 * address and properties are used for both URLs. copy() rebuilds from the same parameters without
 * overrides and carries the detected driver version over.
 */
package com.quabevel.pro.platform.redshift.core.connection.info;

import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.platform.commonapi.connection.CommonParameters;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;
import com.quabevel.pro.platform.commonapi.connection.info.AbstractConnectionWithDatabaseAndSchemaAndHostInfo;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionInfoConstructorMode;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionStringPurpose;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionStringsAndProperties;
import com.quabevel.pro.platform.commonapi.connection.info.ProviderConnectionDriverVersion;
import com.quabevel.pro.platform.commonapi.query.execution.model.ConnectionStringAndProperties;
import com.quabevel.pro.platform.redshift.core.RedshiftPlatform;
import com.quabevel.pro.platform.redshift.core.RedshiftPlatformInfo;
import com.quabevel.pro.platform.redshift.core.identifier.RedshiftUserInputSqlQuoter;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Builds the Redshift JDBC URL and driver properties from the connection parameters. The same address is also
 * given as a jdbc:postgresql URL, tried when the driver in use does not take the first one.
 */
public class RedshiftJdbcConnectionInfo extends AbstractConnectionWithDatabaseAndSchemaAndHostInfo {
    /**
     * Used when the parameters give no port.
     */
    private static final int DEFAULT_PORT = 5439;
    /**
     * Used when no login timeout is set. The value goes both into the properties and into each
     * connection string.
     */
    private static final int DEFAULT_LOGIN_TIMEOUT_SEC = 60;
    private static final String URL_PARAMETER_PAIRS_SEPARATOR = "&";
    /**
     * The value getTrackingAuthenticationMethod always returns.
     */
    private static final String TRACKING_AUTHENTICATION_METHOD = "STANDARD";

    private final int port;
    private final String user;
    private final String password;
    private final int loginTimeoutSec;

    public RedshiftJdbcConnectionInfo(ConnectionParameters connectionParameters, Map<String, Object> overrides) {
        this(connectionParameters, overrides, ConnectionInfoConstructorMode.INITIAL);
    }

    private RedshiftJdbcConnectionInfo(ConnectionParameters connectionParameters, Map<String, Object> overrides,
                                       ConnectionInfoConstructorMode mode) {
        super(RedshiftPlatform.REDSHIFT, connectionParameters, overrides, false,
                RedshiftPlatformInfo.ROOT_ENTITY_CATEGORY, RedshiftPlatformInfo.NEXT_TO_ROOT_ENTITY_CATEGORY,
                RedshiftJdbcConnectionInfo::normalizeNameToCompare, mode);
        this.port = this.connectionParameters.getIntegerValue(CommonParameters.INFO_PARAMETER_PORT).orElse(DEFAULT_PORT);
        this.user = this.connectionParameters.getExistingStringValue(CommonParameters.INFO_PARAMETER_USER);
        // The password may be null. getProperties then leaves it out.
        this.password = this.connectionParameters.getStringValue(CommonParameters.INFO_PARAMETER_PASSWORD).orElse(null);
        this.loginTimeoutSec = this.connectionParameters.getIntegerValue(CommonParameters.INFO_PARAMETER_LOGIN_TIMEOUT)
                .orElse(DEFAULT_LOGIN_TIMEOUT_SEC);
        // Runs last, once every field has been read.
        verifyOverrides(overrides);
    }

    /**
     * Redshift folds names to lower case, quoted or not.
     */
    private static String normalizeNameToCompare(String name) {
        // Example: both "Sales" in quotes and Sales without quotes become sales. Locale.ENGLISH
        // keeps the lower-casing the same whatever the default locale is.
        return name == null ? null : RedshiftUserInputSqlQuoter.REDSHIFT_INPUT_SQL_QUOTER.unquoteIdentifierIfQuoted(name)
                .toLowerCase(Locale.ENGLISH);
    }

    @Override
    public Optional<String> getDefaultDatabase() {
        // This class supplies no default database, so only parameters or overrides can name one.
        return Optional.empty();
    }

    @Override
    public Optional<String> getDefaultSchema() {
        return Optional.empty();
    }

    @Override
    public RedshiftJdbcConnectionInfo copy() {
        // A copy takes no overrides, and the driver version is set by hand because the constructor
        // does not set it.
        var result = new RedshiftJdbcConnectionInfo(connectionParameters, null, ConnectionInfoConstructorMode.COPY);
        result.driverVersion = driverVersion;
        return result;
    }

    @Override
    public ConnectionStringsAndProperties getConnectStringsAndProperties(ConnectionStringPurpose purpose,
                                                                         ProviderConnectionDriverVersion driverVersion) {
        // The redshift URL is built first and the postgresql URL second, both from the same host,
        // port, database and properties.
        return new ConnectionStringsAndProperties(connectionString("jdbc:redshift://"),
                connectionString("jdbc:postgresql://"));
    }

    private ConnectionStringAndProperties connectionString(String prefix) {
        var database = getDatabase();
        return new ConnectionStringAndProperties(
                prefix + getHost() + ":" + port + "/"
                        + (CommonStringUtils.isBlank(database) ? "" : normalizeNameToCompare(database)) + "?",
                Set.of(), getProperties(), getConnectionParameters().getAdvancedParameters(),
                URL_PARAMETER_PAIRS_SEPARATOR, loginTimeoutSec, false);
    }

    private Map<String, Object> getProperties() {
        // The map keeps insertion order, so loginTimeout always comes first. A blank user or
        // password is left out entirely.
        var properties = new LinkedHashMap<String, Object>();
        properties.put("loginTimeout", String.valueOf(loginTimeoutSec));
        if (!CommonStringUtils.isBlank(user)) {
            properties.put("user", user);
        }
        if (!CommonStringUtils.isBlank(password)) {
            properties.put("password", password);
        }
        return properties;
    }

    @Override
    protected String getUrlParameterPairsSeparator() {
        return URL_PARAMETER_PAIRS_SEPARATOR;
    }

    @Override
    public String getTrackingAuthenticationMethod() {
        return TRACKING_AUTHENTICATION_METHOD;
    }

    @Override
    protected Optional<String> getExtraOverrideDisplayName(String overrideKey) {
        return Optional.empty();
    }
}
