/*
 * Dispatcher that registers the MySQL command handlers under their command names, so an incoming
 * command name selects the handler that runs.
 */
package com.quabevel.pro.platform.mysql.core.command.handler;

import com.quabevel.pro.platform.commonapi.command.handler.AbstractCommandHandler;

import jakarta.inject.Inject;

public class MySqlCommandHandler extends AbstractCommandHandler {
    public static final String COMMAND_CLEAR_ABORT_CACHE = "clear_abort_cache";


    @Inject
    public MySqlCommandHandler(
            MySqlGetDatabasesCommandHandler getDatabasesCommandHandler,
            MySqlClearAbortCacheCommandHandler clearAbortCacheCommandHandler
    ) {
        // This name has no constant, so any caller must repeat the literal exactly.
        addHandler("get_databases", getDatabasesCommandHandler);
        addHandler(COMMAND_CLEAR_ABORT_CACHE, clearAbortCacheCommandHandler);
    }
}
