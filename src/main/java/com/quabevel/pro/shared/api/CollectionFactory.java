/*
 * Declares named shared maps and sets whose elements expire. A TtlDescriptor supplies both the
 * set's lookup name and the time each element lives.
 */
package com.quabevel.pro.shared.api;

import java.time.Duration;
import java.util.Map;
import java.util.Set;

/** Shared collections, looked up by name: the same name gives the same collection. */
public interface CollectionFactory {

  <K, V> Map<K, V> getConcurrentMap(String name, Class<K> keyType, Class<V> valueType);

  /** Each element is dropped once the descriptor's time to live has passed since it was added. */
  <T> Set<T> getConcurrentSet(TtlDescriptor descriptor, Class<T> type);

  /**
   * The name picks the set, and the ttl counts from when each element is added.
   */
  record TtlDescriptor(String name, Duration ttl) {
  }
}
