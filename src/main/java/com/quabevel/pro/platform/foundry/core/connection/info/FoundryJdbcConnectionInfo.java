/*
 * Turns Foundry connection parameters into a JDBC URL and a driver property map for one of two
 * drivers, picked by the connection type. Field initializers read the type, token, dialect, branch
 * and login timeout from the inherited connectionParameters once the superclass constructor has
 * run. Every later method works from these fields plus the inherited host, database and schema.
 * The connection type drives three switches: the expected driver class, the URL form and the
 * property set. getConnectStringsAndProperties joins the URL, properties, advanced parameters, the
 * & separator and the timeout into one result, and copy rebuilds the object from the same
 * parameters.
 */
package com.quabevel.pro.platform.foundry.core.connection.info;

import com.quabevel.pro.common.Messages;
import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.common.parameters.ParameterWithLabel;
import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.platform.commonapi.connection.CommonParameters;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;
import com.quabevel.pro.platform.commonapi.connection.info.AbstractConnectionWithDatabaseAndSchemaAndHostInfo;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionInfoConstructorMode;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionStringPurpose;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionStringsAndProperties;
import com.quabevel.pro.platform.commonapi.connection.info.ProviderConnectionDriverVersion;
import com.quabevel.pro.platform.commonapi.query.execution.model.ConnectionStringAndProperties;
import com.quabevel.pro.platform.foundry.core.FoundryPlatform;
import com.quabevel.pro.platform.foundry.core.FoundryPlatformInfo;
import com.quabevel.pro.platform.foundry.core.connection.FoundryConnectionType;
import com.quabevel.pro.platform.foundry.core.identifier.FoundryIdentifierUtil;
import com.quabevel.pro.platform.foundry.core.identifier.FoundryPathUtil;
import com.quabevel.pro.platform.foundry.core.identifier.FoundrySqlQuoter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class FoundryJdbcConnectionInfo extends AbstractConnectionWithDatabaseAndSchemaAndHostInfo {

    /**
     * Public key for the token parameter; INFO_PARAMETER_TOKEN is built from it.
     */
    public static final String PARAMETER_TOKEN = "token";

    /**
     * Flight SQL URLs always carry this fixed port, while the datasets URL carries none.
     */
    private static final int FLIGHT_SQL_PORT = 443;

    private static final int DEFAULT_LOGIN_TIMEOUT_SEC = 60;

    private static final String DEFAULT_DIALECT = "SPARK";

    private static final String FLIGHT_SQL_DRIVER_CLASS_NAME = "org.apache.arrow.driver.jdbc.ArrowFlightJdbcDriver";
    private static final String DATASETS_DRIVER_CLASS_NAME = "com.palantir.foundry.sql.jdbc.FoundryJdbcDriver";

    /**
     * Keys of the driver property map built in getProperties; the token goes under token for
     * Flight SQL but under Password for the datasets driver.
     */
    private static final String CONNECTION_PARAMETER_TOKEN = "token";
    private static final String CONNECTION_PARAMETER_USE_ENCRYPTION = "useEncryption";
    private static final String CONNECTION_PARAMETER_PASSWORD = "Password";
    private static final String CONNECTION_PARAMETER_DIALECT = "Dialect";
    private static final String CONNECTION_PARAMETER_CATALOG = "Catalog";
    private static final String CONNECTION_PARAMETER_BRANCH = "Branch";

    private static final String URL_PARAMETER_PAIRS_SEPARATOR = "&";

    private static final String TRACKING_AUTHENTICATION_METHOD = "TOKEN";

    /**
     * Keys read from connectionParameters; the connection type label also appears in the
     * unknown-type error thrown by getConnectionType.
     */
    public static final ParameterWithLabel INFO_PARAMETER_CONNECTION_TYPE = new ParameterWithLabel("connection_type", "Connection Type");
    public static final ParameterWithLabel INFO_PARAMETER_TOKEN = new ParameterWithLabel(PARAMETER_TOKEN, "Token");
    public static final ParameterWithLabel INFO_PARAMETER_DIALECT = new ParameterWithLabel("dialect", "Dialect");
    public static final ParameterWithLabel INFO_PARAMETER_BRANCH = new ParameterWithLabel("branch", "Branch");

    /**
     * Field initializers run after the super call in the constructor, so connectionParameters is
     * already set here, and an unknown type makes construction fail at this line.
     */
    private final FoundryConnectionType connectionType = getConnectionType(connectionParameters);

    private final String token = connectionParameters.getExistingStringValue(INFO_PARAMETER_TOKEN);
    /**
     * Dialect falls back to SPARK and branch to null, so getProperties always sends a Dialect for
     * datasets but sends a Branch only when one was given.
     */
    private final String dialect = connectionParameters.getStringValue(INFO_PARAMETER_DIALECT).orElse(DEFAULT_DIALECT);
    private final String branch = connectionParameters.getStringValue(INFO_PARAMETER_BRANCH).orElse(null);

    /**
     * A missing login timeout falls back to 60 seconds.
     */
    private final int loginTimeoutSec = connectionParameters.getIntegerValue(CommonParameters.INFO_PARAMETER_LOGIN_TIMEOUT).orElse(DEFAULT_LOGIN_TIMEOUT_SEC);

    public FoundryJdbcConnectionInfo(
            ConnectionParameters connectionParameters,
            Map<String, Object> overrides) {
        // The public constructor always uses INITIAL mode; COPY mode is reached only through copy.
        this(connectionParameters, overrides, ConnectionInfoConstructorMode.INITIAL);
    }

    private FoundryJdbcConnectionInfo(
            ConnectionParameters connectionParameters,
            Map<String, Object> overrides,
            ConnectionInfoConstructorMode mode) {
        // Hands the Foundry root and next-to-root entity categories and the Foundry identifier
        // normalizer to the superclass, whose host, database and schema getters the methods below
        // read.
        super(
                FoundryPlatform.FOUNDRY,
                connectionParameters,
                overrides,
                false,
                FoundryPlatformInfo.ROOT_ENTITY_CATEGORY,
                FoundryPlatformInfo.NEXT_TO_ROOT_ENTITY_CATEGORY,
                FoundryIdentifierUtil::normalizeFoundryIdentifierToCompare,
                mode);
        verifyOverrides(overrides);
    }

    /**
     * A missing type means FLIGHT_SQL. Any other string, including a lowercase id, throws
     * QuabevelRuntimeException.
     */
    private static FoundryConnectionType getConnectionType(ConnectionParameters connectionParameters) {
        // Matching is by exact enum name, so a new FoundryConnectionType constant needs its own
        // case here or it is rejected.
        var id = connectionParameters.getStringValue(INFO_PARAMETER_CONNECTION_TYPE).orElse(FoundryConnectionType.FLIGHT_SQL.name());
        return switch (id) {
            case "FLIGHT_SQL" -> FoundryConnectionType.FLIGHT_SQL;
            case "DATASETS" -> FoundryConnectionType.DATASETS;
            default -> throw new QuabevelRuntimeException(Messages.getUnknownEnumIdMessage(id,
                    INFO_PARAMETER_CONNECTION_TYPE.label()));
        };
    }

    /**
     * This switch expression has no default, so adding an enum constant fails to compile until
     * both it and the one in getConnectionString handle it.
     */
    public String getExpectedDriverClassName() {
        return switch (connectionType) {
            case FLIGHT_SQL -> FLIGHT_SQL_DRIVER_CLASS_NAME;
            case DATASETS -> DATASETS_DRIVER_CLASS_NAME;
        };
    }

    /**
     * Space is the inherited database and project the inherited schema; getProperties combines the
     * two into the datasets Catalog.
     */
    public String getSpace() {
        return getDatabase();
    }

    public String getProject() {
        return getSchema();
    }

    /**
     * No default database or schema is offered for either connection type.
     */
    @Override
    public Optional<String> getDefaultDatabase() {
        return Optional.empty();
    }

    @Override
    public Optional<String> getDefaultSchema() {
        return Optional.empty();
    }

    @Override
    public FoundryJdbcConnectionInfo copy() {
        // Null overrides with COPY mode rebuild from the same parameters; the constructor does not
        // set driverVersion, so it is copied by hand afterwards.
        var result =
                new FoundryJdbcConnectionInfo(connectionParameters, null, ConnectionInfoConstructorMode.COPY);
        //noinspection AssignmentToSuperclassField
        result.driverVersion = driverVersion;
        return result;
    }

    @Override
    public ConnectionStringsAndProperties getConnectStringsAndProperties(
            ConnectionStringPurpose purpose,
            ProviderConnectionDriverVersion driverVersion) {
        // The purpose and driverVersion arguments are not read, so every purpose gets the same URL
        // and properties.
        return new ConnectionStringsAndProperties(
                new ConnectionStringAndProperties(
                        getConnectionString(),
                        Set.of(),
                        getProperties(),
                        getConnectionParameters().getAdvancedParameters(),
                        getUrlParameterPairsSeparator(),
                        loginTimeoutSec,
                        false));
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
        return switch (connectionType) {
            case FLIGHT_SQL -> "jdbc:arrow-flight-sql://" + getHost() + ":" + FLIGHT_SQL_PORT + "/?";
            case DATASETS -> "jdbc:foundrysql://" + getHost() + "?";
        };
    }

    @Override
    protected String getUrlParameterPairsSeparator() {
        return URL_PARAMETER_PAIRS_SEPARATOR;
    }

    private LinkedHashMap<String, Object> getProperties() {
        // LinkedHashMap keeps the properties in the order they are put.
        var properties = new LinkedHashMap<String, Object>();
        // As a switch statement this is not checked for coverage, so a type with no case here gets
        // an empty map.
        switch (connectionType) {
            case FLIGHT_SQL -> {
                // A blank or missing token is left out rather than sent empty, and Flight SQL
                // always asks for encryption.
                if (!CommonStringUtils.isBlank(token)) {
                    properties.put(CONNECTION_PARAMETER_TOKEN, token);
                }
                properties.put(CONNECTION_PARAMETER_USE_ENCRYPTION, "true");
            }
            case DATASETS -> {
                if (!CommonStringUtils.isBlank(token)) {
                    properties.put(CONNECTION_PARAMETER_PASSWORD, token);
                }
                properties.put(CONNECTION_PARAMETER_DIALECT, dialect);
                var space = getDatabase();
                var project = getSchema();
                // Catalog is set only when both space and project are non-blank; each is unquoted
                // first so the composed project path holds bare names.
                if (!CommonStringUtils.isBlank(space) && !CommonStringUtils.isBlank(project)) {
                    properties.put(CONNECTION_PARAMETER_CATALOG, FoundryPathUtil.composeProjectPath(
                            FoundrySqlQuoter.unquoteFoundryIdentifierIfQuoted(space),
                            FoundrySqlQuoter.unquoteFoundryIdentifierIfQuoted(project)));
                }
                if (!CommonStringUtils.isBlank(branch)) {
                    properties.put(CONNECTION_PARAMETER_BRANCH, branch);
                }
            }
        }
        return properties;
    }

    public FoundryConnectionType getConnectionType() {
        return connectionType;
    }

    public String getToken() {
        return token;
    }

    public String getDialect() {
        return dialect;
    }

    public String getBranch() {
        return branch;
    }

    public int getLoginTimeoutSec() {
        return loginTimeoutSec;
    }

}
