/*
 * An immutable holder, with Lombok getters, for what opening a JDBC connection needs: the URL,
 * driver properties, advanced properties, the URL pair separator, the login timeout and the
 * Kerberos flag. The set and maps are stored as given, not copied, so later changes the caller
 * makes to them show through.
 */
package com.quabevel.pro.platform.commonapi.query.execution.model;

import java.util.Map;
import java.util.Set;

import lombok.Getter;

/**
 * A JDBC URL with the properties to pass to the driver.
 */
@Getter
public class ConnectionStringAndProperties {
    private final String connectionString;
    /** Properties the URL already holds, so they are not repeated when the URL is shown. */
    private final Set<String> connectionStringParameters;
    private final Map<String, Object> properties;
    private final Map<String, Object> advancedProperties;
    private final String urlParameterPairsSeparator;
    private final int loginTimeoutSec;
    /** The connection is opened through a Kerberos login, see KerberosConnection. */
    private final boolean kerberized;

    public ConnectionStringAndProperties(String connectionString, Set<String> connectionStringParameters,
                                         Map<String, Object> properties, Map<String, Object> advancedProperties,
                                         String urlParameterPairsSeparator, int loginTimeoutSec, boolean kerberized) {
        this.connectionString = connectionString;
        this.connectionStringParameters = connectionStringParameters;
        this.properties = properties;
        this.advancedProperties = advancedProperties;
        this.urlParameterPairsSeparator = urlParameterPairsSeparator;
        this.loginTimeoutSec = loginTimeoutSec;
        this.kerberized = kerberized;
    }
}
