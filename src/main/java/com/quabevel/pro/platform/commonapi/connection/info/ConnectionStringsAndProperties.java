/*
 * Record wrapping the ordered connection alternatives of one database.
 */
package com.quabevel.pro.platform.commonapi.connection.info;

import com.quabevel.pro.platform.commonapi.query.execution.model.ConnectionStringAndProperties;

import java.util.List;

/**
 * The ways to reach a database, tried in order until one connects.
 */
public record ConnectionStringsAndProperties(List<ConnectionStringAndProperties> alternatives) {

    public ConnectionStringsAndProperties(ConnectionStringAndProperties... alternatives) {
        // List.of makes the list unmodifiable and rejects null alternatives; no arguments give an
        // empty list.
        this(List.of(alternatives));
    }
}
