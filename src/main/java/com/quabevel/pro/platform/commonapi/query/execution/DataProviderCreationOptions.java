/*
 * Three fixed combinations read through Lombok getters. The first two run the start script and
 * differ only in abortWithQuery; the third reuses cached connections and is the only one that
 * skips the script.
 */
package com.quabevel.pro.platform.commonapi.query.execution;

import lombok.Getter;

/**
 * How a data provider is opened: whether the connection's start script runs, whether an abort runs a query on
 * a second connection (instead of cancelling the statement) and whether connections are reused.
 */
@Getter
public enum DataProviderCreationOptions {
    TRY_CONNECT_WITH_RUNNING_SCRIPT(true, false, false),
    RUN_SCRIPT_WITH_ABORT_WITH_QUERY(true, true, false),
    USE_CACHED_CONNECTIONS(false, false, true);

    private final boolean runScript;
    private final boolean abortWithQuery;
    private final boolean useCachedConnection;

    DataProviderCreationOptions(boolean runScript, boolean abortWithQuery, boolean useCachedConnection) {
        this.runScript = runScript;
        this.abortWithQuery = abortWithQuery;
        this.useCachedConnection = useCachedConnection;
    }
}
