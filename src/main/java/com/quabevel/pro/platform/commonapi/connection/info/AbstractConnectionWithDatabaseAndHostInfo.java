/*
 * Adds a host accessor to the database-level connection info; defaults, overrides and the
 * required-database check all happen in the superclass.
 */
package com.quabevel.pro.platform.commonapi.connection.info;

import com.quabevel.pro.platform.commonapi.Platform;
import com.quabevel.pro.platform.commonapi.RootEntityCategory;
import com.quabevel.pro.platform.commonapi.connection.CommonParameters;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;

import java.util.Map;

/**
 * Connection info of platforms reached by host name.
 */
public abstract class AbstractConnectionWithDatabaseAndHostInfo extends AbstractConnectionWithDatabaseInfo {

    protected AbstractConnectionWithDatabaseAndHostInfo(Platform platform, ConnectionParameters connectionParameters,
                                                        Map<String, Object> overrides, boolean isDatabaseRequired,
                                                        RootEntityCategory rootEntityCategory,
                                                        ConnectionInfoConstructorMode mode) {
        // Forwards every argument unchanged, so INITIAL and COPY behave exactly as in the
        // superclass.
        super(platform, connectionParameters, overrides, isDatabaseRequired, rootEntityCategory, mode);
    }

    public String getHost() {
        // Read from this object's own parameter copy under the common host key, not from the
        // caller's original parameters.
        return connectionParameters.getExistingStringValue(CommonParameters.INFO_PARAMETER_HOST);
    }
}
