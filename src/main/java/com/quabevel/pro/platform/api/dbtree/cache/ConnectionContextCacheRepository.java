/*
 * Maps each ConnectionContext to its ConnectionContextCache and creates the cache on first
 * request.
 */
package com.quabevel.pro.platform.api.dbtree.cache;

import com.quabevel.pro.platform.commonapi.connection.info.ConnectionContext;

import jakarta.inject.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

/**
 * Keeps one {@link ConnectionContextCache} per user and connection, so that platform instances
 * created for later requests find the trees built before.
 */
@Singleton
public class ConnectionContextCacheRepository {
    private final Map<ConnectionContext, ConnectionContextCache> caches = new ConcurrentHashMap<>();

    public ConnectionContextCache getOrCreateCache(ConnectionContext connectionContext, UnaryOperator<String> unquote) {
        // The unquote argument is used only when the cache is created; later calls for the same
        // context get the existing cache and ignore their own unquote.
        return caches.computeIfAbsent(connectionContext, ignored -> new ConnectionContextCache(unquote));
    }
}
