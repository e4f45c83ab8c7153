/*
 * Reacts to a connection change by passing the connection's id and the list of changes to the
 * connection service's cache clearing.
 */
package com.quabevel.pro.platform.commonapi.event;

import com.quabevel.pro.platform.commonapi.connection.ConnectionService;
import com.quabevel.pro.platform.commonapi.connection.PlatformEventHandler;
import com.quabevel.pro.platform.commonapi.connection.info.ConnectionChangeDetails;

/**
 * Drops what the connection service cached for a connection when the connection changes.
 */
public class BasePlatformEventHandler implements PlatformEventHandler {
    private final ConnectionService connectionService;

    public BasePlatformEventHandler(ConnectionService connectionService) {
        this.connectionService = connectionService;
    }

    @Override
    public void onConnectionChanged(String connectionId, ConnectionChangeDetails changeDetails) {
        // Only the changes from the details are passed on, so the service decides which cached
        // parts to drop.
        connectionService.clearCache(connectionId, changeDetails.changes());
    }
}
