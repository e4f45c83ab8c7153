package com.quabevel.pro.platform.commonapi.connection.info;

/**
 * A connection as one user uses it.
 */
public record ConnectionContext(String userId, String connectionId) {
}
