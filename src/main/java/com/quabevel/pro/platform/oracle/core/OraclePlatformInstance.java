/*
 * Abstract base for Oracle platform instances that only forwards the platform info, connection
 * parameters, command handler, connection service and connection context to
 * AbstractPlatformInstance. All behavior is left to that base and to concrete subclasses.
 */
package com.quabevel.pro.platform.oracle.core;

import com.quabevel.pro.platform.commonapi.AbstractPlatformInstance;
import com.quabevel.pro.platform.commonapi.PlatformInfo;
import com.quabevel.pro.platform.commonapi.command.handler.CommandHandler;
import com.quabevel.pro.platform.commonapi.connection.ConnectionParameters;
import com.quabevel.pro.platform.commonapi.connection.ConnectionService;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionContext;

/**
 * An Oracle connection, the platform instance the Oracle tree builders evaluate against.
 */
public abstract class OraclePlatformInstance extends AbstractPlatformInstance {

    /**
     * Protected, so instances exist only through subclasses. The arguments are passed on unchanged
     * and in the same order.
     */
    protected OraclePlatformInstance(PlatformInfo platformInfo, ConnectionParameters connectionParameters,
            CommandHandler commandHandler, ConnectionService connectionService, ConnectionContext connectionContext) {
        super(platformInfo, connectionParameters, commandHandler, connectionService, connectionContext);
    }
}
