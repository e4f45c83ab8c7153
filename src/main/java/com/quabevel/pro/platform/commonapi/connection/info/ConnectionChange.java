package com.quabevel.pro.platform.commonapi.connection.info;

/**
 * What a change of a connection invalidates in the connection service's caches.
 */
public enum ConnectionChange {
    /** Facts probed from the server, such as whether sessions can be verified before an abort. */
    SERVER_INFO,
    /** Open connections kept for reuse. */
    CONNECTIONS
}
