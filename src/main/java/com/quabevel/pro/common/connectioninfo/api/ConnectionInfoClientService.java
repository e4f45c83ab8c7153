/*
 * A single lookup by name, whose Optional result lets callers handle a connection that is absent.
 */
package com.quabevel.pro.common.connectioninfo.api;

import java.util.Optional;

/**
 * Connection lookups other areas use.
 */
public interface ConnectionInfoClientService<T extends ConnectionInfoRepresentation> {

    Optional<T> getByName(String name);
}
