package com.quabevel.core.assistantai.agentv2.api;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * A session-scoped keyed store shared across tool calls within an agent session.
 *
 * <p>Each tool that needs to persist or reuse session-scoped state declares its own {@link Key}
 * and retrieves the value through this interface.
 */
public interface ToolStore {

    /**
     * A typed cache key, scoped to a particular tool namespace.
     * Use a distinct namespace class per tool to avoid cross-tool collisions.
     */
    record Key<T>(Class<?> namespace, String name) {
        /**
         * Record equality covers only namespace and name, not T, so equal names under different
         * namespace classes never collide.
         */
        public Key {
            Objects.requireNonNull(namespace, "namespace");
            Objects.requireNonNull(name, "name");
        }
    }

    /**
     * Returns the stored value for {@code key}, creating and persisting it via {@code factory}
     * if absent.
     */
    <T> T getOrComputeIfAbsent(Key<T> key, Supplier<? extends T> factory);

    /**
     * Returns the stored value for {@code key}, or empty if absent.
     */
    <T> Optional<T> find(Key<T> key);

    /**
     * Stores {@code value} under {@code key}, replacing any previous value.
     */
    <T> void put(Key<T> key, T value);

    /**
     * Removes the entry for {@code key} if present.
     */
    void remove(Key<?> key);

    /**
     * T is inferred from the call site; nothing here ties it to the type stored under this key.
     */
    static <T> Key<T> key(Class<?> namespace, String name) {
        return new Key<>(namespace, name);
    }

}
