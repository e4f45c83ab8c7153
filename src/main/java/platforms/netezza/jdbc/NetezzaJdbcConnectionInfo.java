/*
 * Holds the settings for one Netezza JDBC connection and turns them into a JDBC URL plus a
 * property map. The constructor reads the user, password, port, autocommit flag, login timeout and
 * security level from the connection parameters, derives the Kerberos properties and
 * authentication mode, and then verifies the overrides. getConnectStringsAndProperties combines
 * the URL from getConnectionString, the set of URL parameter names, and the user, password and
 * Kerberos properties from getProperties. The normalizer passed to the superclass upper-cases
 * names that need no quoting, so unquoted spellings compare equal regardless of case.
 */
package platforms.netezza.jdbc;

import com.quabevel.amp.platformplugin.connectioninfo.UserSource;
import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.common.utils.ValueUtils;
import com.quabevel.pro.platform.commonapi.connection.CommonParameters;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;
import com.quabevel.pro.platform.commonapi.connection.ConnectionService;
import com.quabevel.pro.platform.commonapi.connection.SecurityParameters;
import com.quabevel.pro.platform.commonapi.connection.auth.kerberos.property.KerberosProperties;
import com.quabevel.pro.platform.commonapi.connection.auth.kerberos.property.KerberosPropertiesFactory;
import com.quabevel.pro.platform.commonapi.connection.info.AbstractConnectionWithDatabaseAndSchemaAndHostInfo;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionInfoConstructorMode;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionStringPurpose;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionStringsAndProperties;
import com.quabevel.pro.platform.commonapi.connection.info.ParameterValue;
import com.quabevel.pro.platform.commonapi.connection.info.ProviderConnectionDriverVersion;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.query.execution.model.ConnectionStringAndProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import platforms.netezza.NetezzaPlatform;
import platforms.netezza.NetezzaPlatformInfo;
import platforms.netezza.enums.NetezzaAuthentication;
import platforms.netezza.enums.SecurityLevel;
import platforms.netezza.sql.NetezzaSqlQuoter;
import platforms.netezza.sql.NetezzaUserInputSqlQuoter;

public class NetezzaJdbcConnectionInfo extends AbstractConnectionWithDatabaseAndSchemaAndHostInfo
        implements UserSource {
    /**
     * In seconds. Used when no login-timeout parameter is given, and converted to milliseconds
     * when it is written into the URL.
     */
    private static final int DEFAULT_LOGIN_TIMEOUT_SEC = 120;

    /**
     * Lower-case key read from the connection parameters; the URL uses the camel-case key
     * "securityLevel" instead.
     */
    private static final String INFO_PARAMETER_SECURITY_LEVEL = "securitylevel";
    private static final String LABEL_SECURITY_LEVEL = "Security Level";

    private static final SecurityLevel DEFAULT_SECURITY_LEVEL = SecurityLevel.ONLY_UNSECURED;

    private static final String CONNECTION_PARAMETER_AUTOCOMMIT = "autocommit";
    private static final String CONNECTION_PARAMETER_READ_ALL_DATABASES_METADATA = "databasemetadata";
    private static final String CONNECTION_PARAMETER_SECURITY_LEVEL = "securityLevel";
    private static final String CONNECTION_PARAMETER_KERBEROS_SSO_DELEGATION = "krbSSODelegation";

    /**
     * Null when no port parameter is set; the URL then leaves out the port.
     */
    private final Integer port;

    private final NetezzaAuthentication authentication;

    private final String user;
    private final String password;
    private final boolean autocommit;
    private final int loginTimeout;
    private final SecurityLevel securityLevel;

    private final KerberosProperties kerberosProperties;

    public NetezzaJdbcConnectionInfo(final ConnectionParameters connectionParameters,
            final Map<String, Object> overrides) {
        this(connectionParameters, overrides,
                ConnectionInfoConstructorMode.INITIAL);
    }

    /**
     * The public constructor uses INITIAL mode, while copy uses COPY with null overrides.
     */
    private NetezzaJdbcConnectionInfo(final ConnectionParameters connectionParameters,
            final Map<String, Object> overrides,
            final ConnectionInfoConstructorMode mode) {
        super(NetezzaPlatform.NETEZZA, connectionParameters, overrides, true, NetezzaPlatformInfo.ROOT_ENTITY_CATEGORY,
                NetezzaPlatformInfo.NEXT_TO_ROOT_ENTITY_CATEGORY, name -> normalizeNetezzaIdentifierToCompare(name,
                NetezzaPlatformInfo.DEFAULT_DATABASE_ENTITY_NAME), mode);

        // Computed before the authentication mode because that mode depends on isKerberized.
        this.kerberosProperties = KerberosPropertiesFactory.createKerberosPropertiesWithoutServicePrincipal(this.connectionParameters);
        this.authentication =
                kerberosProperties.isKerberized() ? NetezzaAuthentication.KERBEROS : NetezzaAuthentication.STANDARD;
        this.user = this.connectionParameters.getExistingStringValue(CommonParameters.INFO_PARAMETER_USER);
        this.password = this.connectionParameters.getExistingStringValue(CommonParameters.INFO_PARAMETER_PASSWORD);
        this.port = this.connectionParameters.getIntegerValue(CommonParameters.INFO_PARAMETER_PORT).orElse(null);
        this.autocommit =
                this.connectionParameters.getExistingBooleanValue(CommonParameters.INFO_PARAMETER_AUTOCOMMIT);
        this.loginTimeout =
                this.connectionParameters.getIntegerValue(CommonParameters.INFO_PARAMETER_LOGIN_TIMEOUT)
                        .orElse(DEFAULT_LOGIN_TIMEOUT_SEC);
        // A missing security level falls back to the id of ONLY_UNSECURED, which getExistingValue
        // then maps back to an enum constant.
        this.securityLevel = SecurityLevel.getExistingValue(
                connectionParameters.getStringValue(INFO_PARAMETER_SECURITY_LEVEL, LABEL_SECURITY_LEVEL)
                        .orElse(DEFAULT_SECURITY_LEVEL.getId()));

        verifyOverrides(overrides);
    }

    /**
     * Builds the cache key from host and port only; a missing value is passed as null.
     */
    public static String buildConnectionCacheInfoWithConnectionParameters(
            final ConnectionParameters connectionParameters) {
        return ConnectionService.buildConnectionCacheInfoWithParameterValues(
                connectionParameters.getStringValue(CommonParameters.INFO_PARAMETER_HOST).orElse(null),
                connectionParameters.getIntegerValue(CommonParameters.INFO_PARAMETER_PORT).orElse(null));
    }

    @Override
    protected Optional<String> getExtraOverrideDisplayName(final String overrideKey) {
        return Optional.empty();
    }

    public static SecurityParameters getSensitiveParameters() {
        return SecurityParameters.USER_AND_PASSWORD;
    }

    @Override
    public Optional<String> getDefaultDatabase() {
        return Optional.of("SYSTEM");
    }

    @Override
    public Optional<String> getDefaultSchema() {
        return Optional.empty();
    }

    @Override
    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public Integer getPort() {
        return port;
    }

    public boolean isAutocommit() {
        return autocommit;
    }

    public int getLoginTimeout() {
        return loginTimeout;
    }

    public SecurityLevel getSecurityLevel() {
        return securityLevel;
    }

    @Override
    public NetezzaJdbcConnectionInfo copy() {
        final NetezzaJdbcConnectionInfo result =
                new NetezzaJdbcConnectionInfo(connectionParameters, null, ConnectionInfoConstructorMode.COPY);
        result.driverVersion = driverVersion;

        return result;
    }

    @Override
    public ConnectionStringsAndProperties getConnectStringsAndProperties(
            ConnectionStringPurpose purpose, ProviderConnectionDriverVersion driverVersion) {
        // Bundles the URL, its parameter names, the properties, the advanced parameters, the
        // separator, the login timeout and whether Kerberos is used.
        return new ConnectionStringsAndProperties(new ConnectionStringAndProperties(getConnectionString(),
                getConnectionStringParameters(), getProperties(), getConnectionParameters().getAdvancedParameters(),
                getUrlParameterPairsSeparator(), getLoginTimeout(), kerberosProperties.isKerberized()));
    }

    @Override
    public String getTrackingAuthenticationMethod() {
        return authentication.toString();
    }

    /**
     * For a null or empty name, the default name is used instead. If the default's name equals its
     * unquoted form, that form is upper-cased; otherwise the quoted name is kept. Any other name
     * has its quotes removed and is upper-cased unless the quoter says it needs quoting. For
     * example, if the quoter says mixedCase needs quoting, it stays mixedCase; otherwise it
     * becomes MIXEDCASE.
     */
    public static String normalizeNetezzaIdentifierToCompare(final String name, final DbObjectName defaultName) {
        if (CommonStringUtils.isNullOrEmpty(name)) {
            if (defaultName == null) {
                return null;
            }
            return Objects.equals(defaultName.getName(), defaultName.getUnquotedName())
                    ? defaultName.getUnquotedName().toUpperCase(Locale.ENGLISH) : defaultName.getName();
        }

        final String unquotedName = NetezzaSqlQuoter.unquoteNetezzaIdentifierIfQuoted(name);
        final boolean isQuoted = NetezzaUserInputSqlQuoter.NETEZZA_INPUT_SQL_QUOTER.isIdentifierNeedsQuoting(unquotedName);

        return isQuoted ? unquotedName : unquotedName.toUpperCase(Locale.ENGLISH);
    }

    private String getConnectionString() {
        final String portString = getPort() == null ? "" : ":" + getPort().toString();

        // The login timeout is sent in milliseconds, so the default of 120 seconds becomes
        // "120000".
        final List<ParameterValue> parameters = new ArrayList<>(List.of(
                new ParameterValue("allowMultiQueries", Boolean.toString(true)),
                new ParameterValue(CONNECTION_PARAMETER_SECURITY_LEVEL, getSecurityLevel().getConnectionValue()),
                new ParameterValue(CONNECTION_PARAMETER_AUTOCOMMIT, Boolean.toString(isAutocommit())),
                new ParameterValue(CONNECTION_PARAMETER_READ_ALL_DATABASES_METADATA, Boolean.toString(true)),
                new ParameterValue("logintimeout",
                        Long.toString(getLoginTimeout() * TimeUnit.SECONDS.toMillis(1)))));

        // Added only for Kerberos connections, although getConnectionStringParameters always lists
        // this name.
        if (kerberosProperties.isKerberized()) {
            parameters.add(new ParameterValue(CONNECTION_PARAMETER_KERBEROS_SSO_DELEGATION, Boolean.toString(true)));
        }

        // The database name is normalized, then quoted unless it is already quoted.
        final String quotedDatabase = NetezzaUserInputSqlQuoter.NETEZZA_INPUT_SQL_QUOTER
                .quoteIdentifierIfNotQuoted(ValueUtils.normalizeValue(getDatabase()));

        return String.format("jdbc:netezza://%s%s/%s;%s%s", getHost(), portString, quotedDatabase,
                appendParameters(getUrlParameterPairsSeparator(), parameters.toArray(ParameterValue[]::new)),
                getUrlParameterPairsSeparator());
    }

    /**
     * Names of every parameter that getConnectionString can put into the URL, including the
     * Kerberos delegation flag even when it is not added.
     */
    private static Set<String> getConnectionStringParameters() {
        return Set.of("allowMultiQueries", CONNECTION_PARAMETER_SECURITY_LEVEL,
                CONNECTION_PARAMETER_AUTOCOMMIT, CONNECTION_PARAMETER_READ_ALL_DATABASES_METADATA,
                "logintimeout", CONNECTION_PARAMETER_KERBEROS_SSO_DELEGATION);
    }

    /**
     * LinkedHashMap keeps the insertion order: user, password, then the Kerberos keys. A null user
     * or password is left out.
     */
    private LinkedHashMap<String, Object> getProperties() {
        final LinkedHashMap<String, Object> properties = new LinkedHashMap<>();

        if (getUser() != null) {
            properties.put("user", getUser());
        }
        if (getPassword() != null) {
            properties.put("password", getPassword());
        }

        addKerberizedConnectionProperties(properties);

        return properties;
    }

    /**
     * For Kerberos connections, adds the KDC as KrbHostFQDN and the realm as KrbRealm; otherwise
     * the map is left unchanged.
     */
    private void addKerberizedConnectionProperties(Map<String, Object> properties) {
        if (kerberosProperties.isKerberized()) {
            properties.put("KrbHostFQDN", kerberosProperties.getKdc());
            properties.put("KrbRealm", kerberosProperties.getRealm());
        }
    }
}
