package com.quabevel.pro.platform.commonapi.connection.info;

import java.util.Set;

/**
 * The cached state a modification of a connection made stale.
 */
public record ConnectionChangeDetails(Set<ConnectionChange> changes) {
}
