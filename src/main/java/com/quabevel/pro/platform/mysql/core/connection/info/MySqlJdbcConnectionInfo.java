/*
 * Builds the JDBC connection string and driver properties for a MySQL connection from its stored
 * parameters. The constructor reads port, user, password, login timeout and SSL mode once into
 * final fields, falling back to 3306 and 60 seconds, then checks the overrides.
 * getConnectStringsAndProperties combines the URL from getConnectionString with the property map
 * from getProperties, the advanced parameters and the '&' pair separator. The SSL mode is
 * converted between its stored text id and MySqlSslMode in both directions.
 */
package com.quabevel.pro.platform.mysql.core.connection.info;

import com.quabevel.pro.common.Messages;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.common.parameters.ParameterWithLabel;
import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.platform.commonapi.connection.CommonParameters;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;
import com.quabevel.pro.platform.commonapi.connection.info.AbstractConnectionWithDatabaseAndHostInfo;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionInfoConstructorMode;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionStringPurpose;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionStringsAndProperties;
import com.quabevel.pro.platform.commonapi.connection.info.ProviderConnectionDriverVersion;
import com.quabevel.pro.platform.commonapi.query.execution.model.ConnectionStringAndProperties;
import com.quabevel.pro.platform.mysql.core.MySqlPlatform;
import com.quabevel.pro.platform.mysql.core.MySqlPlatformInfo;
import com.quabevel.pro.platform.mysql.core.identifier.MySqlSqlQuoter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class MySqlJdbcConnectionInfo extends AbstractConnectionWithDatabaseAndHostInfo {
    private static final int DEFAULT_PORT = 3306;
    /**
     * In seconds; passed on unchanged as the login timeout and converted to milliseconds for
     * connectTimeout, so this default becomes 60000.
     */
    private static final int DEFAULT_LOGIN_TIMEOUT_SEC = 60;
    /**
     * These keys are written into the driver property map by getProperties, so their spelling must
     * match the property names the MySQL JDBC driver reads.
     */
    private static final String CONNECTION_PARAMETER_SSL_MODE = "sslMode";
    private static final String CONNECTION_PARAMETER_CONNECT_TIMEOUT = "connectTimeout";
    private static final String CONNECTION_PARAMETER_ALLOW_PUBLIC_KEY_RETRIEVAL = "allowPublicKeyRetrieval";
    private static final String CONNECTION_PARAMETER_TINY_INT_1_IS_BIT = "tinyInt1isBit";
    private static final String CONNECTION_PARAMETER_YEAR_IS_DATE_TYPE = "yearIsDateType";
    private static final String CONNECTION_PARAMETER_ZERO_DATE_TIME_BEHAVIOR = "zeroDateTimeBehavior";
    /**
     * Returned by getUrlParameterPairsSeparator and handed to ConnectionStringAndProperties as the
     * separator between URL parameter pairs.
     */
    private static final String URL_PARAMETER_PAIRS_SEPARATOR = "&";
    /**
     * Reported by getTrackingAuthenticationMethod whatever credentials are supplied.
     */
    private static final String TRACKING_AUTHENTICATION_METHOD = "STANDARD";

    public static final String THREAD_ID_READABLE = "threadIdReadable";

    /**
     * Key under which the SSL mode text id is stored; its label also appears in the unknown-id
     * error.
     */
    public static final ParameterWithLabel INFO_PARAMETER_SSL_MODE =
            new ParameterWithLabel("ssl_mode", "SSL Mode");

    private final int port;
    private final String user;
    /**
     * Null when no password parameter is present.
     */
    private final String password;
    private final int loginTimeoutSec;
    private final MySqlSslMode sslMode;

    public MySqlJdbcConnectionInfo(ConnectionParameters connectionParameters, Map<String, Object> overrides) {
        // Public construction always uses INITIAL mode; only copy() uses the COPY mode.
        this(connectionParameters, overrides, ConnectionInfoConstructorMode.INITIAL);
    }

    private MySqlJdbcConnectionInfo(
            ConnectionParameters connectionParameters,
            Map<String, Object> overrides,
            ConnectionInfoConstructorMode mode) {
        // The base constructor runs first, so connectionParameters is already set when the fields
        // below read from it.
        super(
                MySqlPlatform.MYSQL,
                connectionParameters,
                overrides,
                false,
                MySqlPlatformInfo.ROOT_ENTITY_CATEGORY,
                mode);

        this.port = this.connectionParameters.getIntegerValue(CommonParameters.INFO_PARAMETER_PORT).orElse(DEFAULT_PORT);
        this.user = this.connectionParameters.getExistingStringValue(CommonParameters.INFO_PARAMETER_USER);
        this.password = this.connectionParameters.getStringValue(CommonParameters.INFO_PARAMETER_PASSWORD).orElse(null);
        this.loginTimeoutSec = this.connectionParameters.getIntegerValue(CommonParameters.INFO_PARAMETER_LOGIN_TIMEOUT).orElse(DEFAULT_LOGIN_TIMEOUT_SEC);
        // Throws for an unknown stored id, so construction fails instead of silently picking a
        // mode.
        this.sslMode = getSslMode(this.connectionParameters);

        verifyOverrides(overrides);
    }

    private static MySqlSslMode getSslMode(ConnectionParameters connectionParameters) {
        // A missing parameter defaults to PREFERRED, produced through sslModeToJdbcId so the
        // default has the same text form as stored values.
        var id = connectionParameters.getStringValue(INFO_PARAMETER_SSL_MODE).orElse(sslModeToJdbcId(MySqlSslMode.PREFERRED));

        return switch (id) {
            case "DISABLED" -> MySqlSslMode.DISABLED;
            case "PREFERRED" -> MySqlSslMode.PREFERRED;
            case "REQUIRED" -> MySqlSslMode.REQUIRED;
            case "VERIFY_CA" -> MySqlSslMode.VERIFY_CA;
            case "VERIFY_IDENTITY" -> MySqlSslMode.VERIFY_IDENTITY;
            // Matching is exact and case-sensitive, so for example "required" lands here and is
            // rejected.
            default -> throw new QuabevelRuntimeException(Messages.getUnknownEnumIdMessage(id, INFO_PARAMETER_SSL_MODE.label()));
        };
    }

    /**
     * Inverse of the text mapping in getSslMode; the switch has no default, so a new enum constant
     * without a case here stops compilation.
     */
    public static String sslModeToJdbcId(MySqlSslMode sslMode) {
        return switch (sslMode) {
            case DISABLED -> "DISABLED";
            case PREFERRED -> "PREFERRED";
            case REQUIRED -> "REQUIRED";
            case VERIFY_CA -> "VERIFY_CA";
            case VERIFY_IDENTITY -> "VERIFY_IDENTITY";
        };
    }

    @Override
    public Optional<String> getDefaultDatabase() {
        // Always empty; the database from the parameters still reaches the URL through
        // getDatabase.
        return Optional.empty();
    }

    @Override
    public MySqlJdbcConnectionInfo copy() {
        // Rebuilt from the same parameters in COPY mode with null overrides, so verifyOverrides
        // receives null; driverVersion is then copied over explicitly.
        var result = new MySqlJdbcConnectionInfo(connectionParameters, null, ConnectionInfoConstructorMode.COPY);
        result.driverVersion = driverVersion;

        return result;
    }

    @Override
    public ConnectionStringsAndProperties getConnectStringsAndProperties(ConnectionStringPurpose purpose,
                                                                         ProviderConnectionDriverVersion driverVersion) {
        // The login timeout goes in here in seconds, while the connectTimeout property carries the
        // same value in milliseconds.
        return new ConnectionStringsAndProperties(new ConnectionStringAndProperties(
                getConnectionString(),
                Set.of(),
                getProperties(),
                getConnectionParameters().getAdvancedParameters(),
                getUrlParameterPairsSeparator(),
                loginTimeoutSec,
                false
        ));
    }

    @Override
    public String getTrackingAuthenticationMethod() {
        return TRACKING_AUTHENTICATION_METHOD;
    }

    @Override
    protected Optional<String> getExtraOverrideDisplayName(String overrideKey) {
        return Optional.empty();
    }

    private String getConnectionString() {
        var database = MySqlSqlQuoter.unquoteMySqlIdentifierIfQuoted(getDatabase());

        // The trailing '?' is present even when no parameters follow.
        return "jdbc:mysql://" + getHost() + ":" + port + "/" + (CommonStringUtils.isBlank(database) ? "" : database) + "?";
    }

    @Override
    protected String getUrlParameterPairsSeparator() {
        return URL_PARAMETER_PAIRS_SEPARATOR;
    }

    private LinkedHashMap<String, Object> getProperties() {
        // A LinkedHashMap keeps insertion order, so properties come out in the order they are put
        // below.
        var properties = new LinkedHashMap<String, Object>();

        properties.put(CONNECTION_PARAMETER_SSL_MODE, sslModeToJdbcId(sslMode));
        // Seconds become milliseconds as text: 60 becomes "60000".
        properties.put(CONNECTION_PARAMETER_CONNECT_TIMEOUT, String.valueOf(TimeUnit.SECONDS.toMillis(loginTimeoutSec)));
        // These three values are fixed for every connection and are not read from the parameters.
        properties.put(CONNECTION_PARAMETER_TINY_INT_1_IS_BIT, "false");
        properties.put(CONNECTION_PARAMETER_YEAR_IS_DATE_TYPE, "false");
        properties.put(CONNECTION_PARAMETER_ZERO_DATE_TIME_BEHAVIOR, "ROUND");

        // allowPublicKeyRetrieval is set only when SSL is disabled; every other mode leaves the
        // key out.
        if (sslMode == MySqlSslMode.DISABLED) {
            properties.put(CONNECTION_PARAMETER_ALLOW_PUBLIC_KEY_RETRIEVAL, "true");
        }

        // Blank credentials are left out of the map rather than sent as empty values.
        if (!CommonStringUtils.isBlank(user)) {
            properties.put("user", user);
        }

        if (!CommonStringUtils.isBlank(password)) {
            properties.put("password", password);
        }

        return properties;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public int getLoginTimeoutSec() {
        return loginTimeoutSec;
    }

    public MySqlSslMode getSslMode() {
        return sslMode;
    }
}
