/*
 * Adds a host accessor to the schema-aware database connection info; the schema category, the
 * database name normaliser and the constructor mode are all handled by
 * AbstractConnectionWithDatabaseAndSchemaInfo.
 */
package com.quabevel.pro.platform.commonapi.connection.info;

import com.quabevel.pro.platform.commonapi.Platform;
import com.quabevel.pro.platform.commonapi.RootEntityCategory;
import com.quabevel.pro.platform.commonapi.connection.CommonParameters;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;

import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Connection info of platforms with a schema level, reached by host name.
 */
public abstract class AbstractConnectionWithDatabaseAndSchemaAndHostInfo
        extends AbstractConnectionWithDatabaseAndSchemaInfo {

    protected AbstractConnectionWithDatabaseAndSchemaAndHostInfo(Platform platform,
                                                                 ConnectionParameters connectionParameters,
                                                                 Map<String, Object> overrides,
                                                                 boolean isDatabaseRequired,
                                                                 RootEntityCategory rootEntityCategory,
                                                                 RootEntityCategory schemaEntityCategory,
                                                                 UnaryOperator<String> normalizeDatabaseNameToCompare,
                                                                 ConnectionInfoConstructorMode mode) {
        // All eight arguments go to the superclass unchanged and in the same order, so this class
        // adds no defaults or checks of its own.
        super(platform, connectionParameters, overrides, isDatabaseRequired, rootEntityCategory, schemaEntityCategory,
                normalizeDatabaseNameToCompare, mode);
    }

    public String getHost() {
        // Same lookup as the other host-based infos: the common host key in this object's own
        // parameter copy, never the caller's original parameters.
        return connectionParameters.getExistingStringValue(CommonParameters.INFO_PARAMETER_HOST);
    }
}
