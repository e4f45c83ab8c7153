/*
 * Callback receiving the id of a changed connection and the details of which cached state the
 * change made stale.
 */
package com.quabevel.pro.platform.commonapi.connection;

import com.quabevel.pro.platform.commonapi.connection.info.ConnectionChangeDetails;

/**
 * Reacts to changes of a platform's connections.
 */
public interface PlatformEventHandler {

    void onConnectionChanged(String connectionId, ConnectionChangeDetails changeDetails);
}
