/*
 * Builds the JDBC URL and driver properties for a Teradata connection out of the stored connection
 * parameters, with defaults for port, charset and user. getConnectStringsAndProperties writes
 * DATABASE (when set), DBS_PORT and CHARSET as comma-joined pairs after the host, while user and
 * password travel only as properties. The public constructor always uses INITIAL mode. copy goes
 * through the private constructor in COPY mode with no overrides and then carries the driver
 * version across by hand.
 */
package com.quabevel.pro.platform.teradata.core.connection;

import com.quabevel.amp.platformplugin.connectioninfo.UserSource;
import com.quabevel.pro.platform.commonapi.connection.CommonParameters;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;
import com.quabevel.pro.platform.commonapi.connection.info.AbstractConnectionWithDatabaseAndHostInfo;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionInfoConstructorMode;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionStringPurpose;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionStringsAndProperties;
import com.quabevel.pro.platform.commonapi.connection.info.ParameterValue;
import com.quabevel.pro.platform.commonapi.connection.info.ProviderConnectionDriverVersion;
import com.quabevel.pro.platform.commonapi.query.execution.model.ConnectionStringAndProperties;
import com.quabevel.pro.platform.teradata.core.TeradataPlatform;
import com.quabevel.pro.platform.teradata.core.TeradataPlatformInfo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A Teradata JDBC URL: jdbc:teradata://host/DATABASE=db,DBS_PORT=1025,CHARSET=UTF8; user and password go as
 * driver properties.
 */
public class TeradataJdbcConnectionInfo extends AbstractConnectionWithDatabaseAndHostInfo implements UserSource {
    /**
     * DBS_PORT written into the URL when the connection has no port parameter.
     */
    private static final int DEFAULT_PORT = 1025;
    private static final String DEFAULT_CHARSET = "UTF8";
    private static final String INFO_PARAMETER_CHARSET = "charset";
    private static final String SEPARATOR = ",";

    public TeradataJdbcConnectionInfo(ConnectionParameters connectionParameters,
            @Nullable Map<String, Object> overrides) {
        this(connectionParameters, overrides, ConnectionInfoConstructorMode.INITIAL);
    }

    private TeradataJdbcConnectionInfo(ConnectionParameters connectionParameters,
            @Nullable Map<String, Object> overrides, ConnectionInfoConstructorMode mode) {
        super(TeradataPlatform.TERADATA, connectionParameters, overrides, false,
                TeradataPlatformInfo.ROOT_ENTITY_CATEGORY, mode);
        // Runs after the superclass has taken the parameters, in both modes; a copy always passes
        // null overrides here.
        verifyOverrides(overrides);
    }

    /**
     * The session character set; UTF8 unless the connection names another.
     */
    public String getCharset() {
        return connectionParameters.getStringValue(INFO_PARAMETER_CHARSET, "Character set").orElse(DEFAULT_CHARSET);
    }

    public int getPort() {
        return connectionParameters.getIntegerValue(CommonParameters.INFO_PARAMETER_PORT).orElse(DEFAULT_PORT);
    }

    @Override
    public String getUser() {
        // Yields null rather than an empty Optional when no user is set, and that null is then put
        // as the "user" property.
        return connectionParameters.getStringValue(CommonParameters.INFO_PARAMETER_USER).orElse(null);
    }

    @Override
    public Optional<String> getDefaultDatabase() {
        // Always empty, whatever getDatabase returns, so the DATABASE URL parameter is never
        // offered as a default database from here.
        return Optional.empty();
    }

    @Override
    public TeradataJdbcConnectionInfo copy() {
        TeradataJdbcConnectionInfo result =
                new TeradataJdbcConnectionInfo(connectionParameters, null, ConnectionInfoConstructorMode.COPY);
        // The driver version is not a constructor argument, so without this line a copy would lose
        // it.
        result.driverVersion = driverVersion;
        return result;
    }

    @Override
    public ConnectionStringsAndProperties getConnectStringsAndProperties(ConnectionStringPurpose purpose,
            @Nullable ProviderConnectionDriverVersion driverVersion) {
        var properties = new LinkedHashMap<String, Object>();
        // Credentials go only into the properties map, never into the URL; the password is null
        // when the connection has none.
        properties.put("user", getUser());
        properties.put("password", connectionParameters.getStringValue(CommonParameters.INFO_PARAMETER_PASSWORD)
                .orElse(null));
        var parameters = new LinkedHashMap<String, String>();
        if (getDatabase() != null) {
            parameters.put("DATABASE", getDatabase());
        }
        parameters.put("DBS_PORT", Integer.toString(getPort()));
        parameters.put("CHARSET", getCharset());
        String url = "jdbc:teradata://%s/%s".formatted(getHost(), appendParameters(SEPARATOR, parameters.entrySet()
                .stream().map(e -> new ParameterValue(e.getKey(), e.getValue())).toArray(ParameterValue[]::new)));
        // The URL is handed on with a trailing comma, together with the names already written, the
        // advanced parameters and the separator; the login timeout is 0 when not set.
        return new ConnectionStringsAndProperties(new ConnectionStringAndProperties(url + SEPARATOR,
                Set.copyOf(parameters.keySet()), properties, connectionParameters.getAdvancedParameters(), SEPARATOR,
                connectionParameters.getIntegerValue(CommonParameters.INFO_PARAMETER_LOGIN_TIMEOUT).orElse(0), false));
    }

    @Override
    public String getTrackingAuthenticationMethod() {
        return "TD2";
    }

    @Override
    protected Optional<String> getExtraOverrideDisplayName(String overrideKey) {
        return Optional.empty();
    }

    /**
     * The same comma used in the built URL, so pairs added through the superclass join the same
     * way.
     */
    @Override
    protected String getUrlParameterPairsSeparator() {
        return SEPARATOR;
    }
}
