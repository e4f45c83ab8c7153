/*
 * Command handler that clears only the SERVER_INFO part of the current MySQL connection's cache
 * through the injected connection service, then reports success.
 */
package com.quabevel.pro.platform.mysql.core.command.handler;

import com.quabevel.pro.platform.commonapi.command.handler.CommandExecutionContext;
import com.quabevel.pro.platform.commonapi.command.handler.CommandHandler;
import com.quabevel.pro.platform.commonapi.connection.ConnectionService;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionChange;
import com.quabevel.pro.platform.mysql.core.MySqlPlatformInstance;
import com.quabevel.pro.platform.mysql.di.MySqlScope;

import jakarta.inject.Inject;

import java.util.Set;

/**
 * Handler that clears the cached server info of the current connection
 */
public class MySqlClearAbortCacheCommandHandler implements CommandHandler {

    private final ConnectionService connectionService;

    @Inject
    public MySqlClearAbortCacheCommandHandler(
        @MySqlScope ConnectionService connectionService
    ) {
        this.connectionService = connectionService;
    }

    @Override
    public Object execute(CommandExecutionContext context) throws Exception {
        // The cast assumes the context holds a MySQL platform instance; any other instance type
        // fails here before the cache is touched.
        var mySqlPlatformInstance = (MySqlPlatformInstance) context.getPlatformInstance();
        var connectionId = mySqlPlatformInstance.getConnectionId();

        connectionService.clearCache(connectionId, Set.of(ConnectionChange.SERVER_INFO));

        // Returns true whenever clearCache returns normally; a failure inside it propagates as an
        // exception instead.
        return true;
    }

}
