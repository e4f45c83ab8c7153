/*
 * Implements ToolStore with a ConcurrentHashMap keyed by typed Key objects, so values can be read
 * and written from several threads.
 */
package com.quabevel.core.assistantai.agentv2.core.session;

import com.quabevel.core.assistantai.agentv2.api.ToolStore;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

final class RunStore implements ToolStore {

    private final Map<Key<?>, Object> entries = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getOrComputeIfAbsent(final Key<T> key, final Supplier<? extends T> factory) {
        // The unchecked cast relies on each Key<T> being stored only with a T through these
        // methods. computeIfAbsent runs the factory at most once per absent key, and if the
        // factory returns null nothing is stored.
        return (T) entries.computeIfAbsent(key, ignored -> factory.get());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Optional<T> find(final Key<T> key) {
        return Optional.ofNullable((T) entries.get(key));
    }

    @Override
    public <T> void put(final Key<T> key, final T value) {
        entries.put(key, value);
    }

    @Override
    public void remove(final Key<?> key) {
        entries.remove(key);
    }
}
