/*
 * Passes every argument unchanged to ConnectionStringAndProperties and adds no fields or
 * behaviour, so only its type marks the value as Db2's. Callers must supply the separator and the
 * login timeout themselves, because nothing here sets defaults.
 */
package com.quabevel.pro.db2.jdbc;

import com.quabevel.pro.platform.commonapi.query.execution.model.ConnectionStringAndProperties;

import java.util.Map;
import java.util.Set;

/**
 * A Db2 JDBC URL: its properties follow the ':' after the database, each ended by ';'.
 */
public class Db2ConnectionStringAndProperties extends ConnectionStringAndProperties {

    public Db2ConnectionStringAndProperties(String connectionString, Set<String> connectionStringParameters,
            Map<String, Object> properties, Map<String, Object> advancedProperties, String urlParameterPairsSeparator,
            int loginTimeoutSec, boolean kerberized) {
        super(connectionString, connectionStringParameters, properties, advancedProperties, urlParameterPairsSeparator,
                loginTimeoutSec, kerberized);
    }
}
