/*
 * Keeps idle JDBC connections in a concurrent map from connection id to connection key to deque,
 * and lends them out wrapped in a proxy whose close returns them instead of closing. take
 * validates idle connections and closes broken ones; giveBack rolls back open work and restores
 * the catalog before storing. Each deque is guarded by locking on itself, while the maps are
 * concurrent. clear closes everything idle for one id, yet connections lent out at that moment
 * still come back through their proxies later.
 */
package com.quabevel.pro.platform.commonapi.connection.pool;

import com.quabevel.pro.common.utils.ResourceUtils;

import jakarta.inject.Singleton;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Open JDBC connections kept for reuse, per connection id and connection key (URL and properties). A pooled
 * connection goes back here when it is closed.
 */
@Singleton
public class DataSourcePoolStorage {
    private static final Logger log = LoggerFactory.getLogger(DataSourcePoolStorage.class);
    /**
     * Seconds given to Connection.isValid; no answer within them counts as broken.
     */
    private static final int VALIDATION_TIMEOUT_SEC = 2;

    private final Map<String, Map<String, Deque<Connection>>> idleConnections = new ConcurrentHashMap<>();

    /**
     * An idle connection that still works, or null.
     */
    @Nullable
    public Connection take(String connectionId, String key) {
        // A missing id or key gives null without creating entries, unlike giveBack.
        Deque<Connection> idle = idleConnections.getOrDefault(connectionId, Map.of()).get(key);
        while (idle != null) {
            Connection connection;
            // Only the poll holds the lock; validation and closing run outside it, so a slow
            // server does not block other threads on the same deque.
            synchronized (idle) {
                connection = idle.pollFirst();
            }
            if (connection == null) {
                return null;
            }
            if (isValid(connection)) {
                // Wrapped in a new proxy, so its next close returns it again.
                return pooled(connectionId, key, connection);
            }
            // A broken connection is closed and the loop polls the next, ending when the deque is
            // empty.
            ResourceUtils.safeClose(log, connection);
        }
        return null;
    }

    /**
     * Wraps a new connection so that closing it returns it to this storage.
     */
    public Connection pooled(String connectionId, String key, Connection connection) {
        // Captured when lending out and restored on return, so a catalog switch by the borrower
        // does not carry over; null if it cannot be read, which skips the restore.
        String catalog = readCatalog(connection);
        // One-element array so the lambda can change it; after the first close the proxy ignores
        // further closes and reports itself closed.
        boolean[] returned = {false};
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "close" -> {
                            if (!returned[0]) {
                                returned[0] = true;
                                // The underlying connection stays open here; giveBack either puts
                                // it in the idle deque or closes it.
                                giveBack(connectionId, key, connection, catalog);
                            }
                            return null;
                        }
                        case "isClosed" -> {
                            // True once returned, even though the pooled connection itself stays
                            // open.
                            return returned[0] || connection.isClosed();
                        }
                        default -> {
                            try {
                                return method.invoke(connection, args);
                            } catch (InvocationTargetException e) {
                                // Unwraps the reflection wrapper so the caller sees the driver's
                                // own exception, such as SQLException.
                                throw e.getCause();
                            }
                        }
                    }
                });
    }

    /**
     * Closes the idle connections of the connection id, for example after its settings or driver changed.
     */
    public void clear(String connectionId) {
        // Removed before closing, so connections returned meanwhile go into a fresh map instead of
        // the one being emptied.
        Map<String, Deque<Connection>> byKey = idleConnections.remove(connectionId);
        if (byKey != null) {
            byKey.values().forEach(idle -> {
                synchronized (idle) {
                    // Closed under the deque's lock, so a concurrent take cannot poll a connection
                    // that is being closed.
                    idle.forEach(connection -> ResourceUtils.safeClose(log, connection));
                    idle.clear();
                }
            });
        }
    }

    /**
     * A connection is reused in the state it was opened in: open transaction rolled back, original database.
     */
    private void giveBack(String connectionId, String key, Connection connection, @Nullable String catalog) {
        try {
            if (connection.isClosed()) {
                return;
            }
            // Rollback discards work the borrower left uncommitted, then auto-commit is restored,
            // the JDBC default for a new connection.
            if (!connection.getAutoCommit()) {
                connection.rollback();
                connection.setAutoCommit(true);
            }
            // Only when the original catalog is known and differs, avoiding a needless call.
            if (catalog != null && !Objects.equals(catalog, connection.getCatalog())) {
                connection.setCatalog(catalog);
            }
        } catch (SQLException e) {
            // A failed reset leaves the connection's state unknown, so it is closed instead of
            // pooled.
            log.debug("Connection can't be reset and is closed instead", e);
            ResourceUtils.safeClose(log, connection);
            return;
        }
        Deque<Connection> idle = idleConnections.computeIfAbsent(connectionId, id -> new ConcurrentHashMap<>())
                .computeIfAbsent(key, k -> new ArrayDeque<>());
        synchronized (idle) {
            // Added at the front, where take polls, so reuse is last in, first out.
            idle.addFirst(connection);
        }
    }

    @Nullable
    private static String readCatalog(Connection connection) {
        try {
            return connection.getCatalog();
        } catch (SQLException e) {
            return null;
        }
    }

    private static boolean isValid(Connection connection) {
        try {
            return connection.isValid(VALIDATION_TIMEOUT_SEC);
        } catch (SQLException e) {
            return false;
        }
    }
}
