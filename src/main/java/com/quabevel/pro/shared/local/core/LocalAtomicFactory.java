/*
 * Keeps named shared values in one process-wide map and creates each on its first request, so
 * every caller of a name shares one holder. Each holder guards its value with its own monitor, so
 * get, set and compareAndSet never interleave on one value.
 */
package com.quabevel.pro.shared.local.core;

import com.quabevel.pro.shared.api.AtomicFactory;
import com.quabevel.pro.shared.api.SharedAtomicObject;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/** In-process shared values for a single node. */
public class LocalAtomicFactory implements AtomicFactory {

  /**
   * Keyed by name alone, since the type argument is not stored, so asking for one name with two
   * types returns the same holder.
   */
  private final Map<String, LocalAtomicObject<?>> objects = new ConcurrentHashMap<>();

  @Override
  @SuppressWarnings("unchecked")
  public <T> SharedAtomicObject<T> getAtomicObject(String name, Class<T> type) {
    // computeIfAbsent makes creation atomic, so two first callers of a name get one holder.
    return (SharedAtomicObject<T>) objects.computeIfAbsent(name, n -> new LocalAtomicObject<T>());
  }

  private static class LocalAtomicObject<T> implements SharedAtomicObject<T> {

    /**
     * Null until the first set, as the interface promises.
     */
    private T value;

    @Override
    public synchronized T get() {
      return value;
    }

    @Override
    public synchronized void set(T value) {
      this.value = value;
    }

    @Override
    public synchronized boolean compareAndSet(T expected, T value) {
      // By equals, as a value shared between nodes would compare: callers pass equal, not
      // identical, strings.
      if (!Objects.equals(this.value, expected)) {
        return false;
      }
      this.value = value;
      return true;
    }
  }
}
