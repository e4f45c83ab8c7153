/*
 * Keeps named maps and expiring sets in one process-wide map. Each is created on its first request
 * and then returned to every caller of that name.
 */
package com.quabevel.pro.shared.local.core;

import com.quabevel.pro.shared.api.CollectionFactory;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** In-process shared collections for a single node. */
public class LocalCollectionFactory implements CollectionFactory {

  /**
   * Maps and sets share this one namespace, so a name used for a map cannot also serve for a set.
   */
  private final Map<String, Object> collections = new ConcurrentHashMap<>();

  @Override
  @SuppressWarnings("unchecked")
  public <K, V> Map<K, V> getConcurrentMap(String name, Class<K> keyType, Class<V> valueType) {
    return (Map<K, V>) collections.computeIfAbsent(name, n -> new ConcurrentHashMap<K, V>());
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> Set<T> getConcurrentSet(TtlDescriptor descriptor, Class<T> type) {
    // The set is a view of a Caffeine cache that drops each entry a ttl after it was written. The
    // ttl of the first request for a name wins.
    return (Set<T>) collections.computeIfAbsent(descriptor.name(), n -> Collections.newSetFromMap(
        Caffeine.newBuilder().expireAfterWrite(descriptor.ttl()).<T, Boolean>build().asMap()));
  }
}
