package com.quabevel.core.lineage.api;

import com.pivovarit.function.ThrowingSupplier;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers the answer to each lookup by key, including a null answer for a miss, so each lookup runs once. Nothing is evicted.
 *
 * <p>Not thread-safe. The map is an ordinary {@link HashMap} because it can hold the null a miss is recorded as, which a
 * {@code ConcurrentHashMap} cannot.
 */
public final class LineageMemo<K, V> {
  
  private final Map<K, V> answers = new HashMap<>();


  /** The answer for {@code key}, asking {@code call} only the first time. A null answer is remembered too. */
  public <E extends Exception> V remember(final K key, final ThrowingSupplier<? extends V, E> call) throws E {

    // Checks containsKey rather than get, so a remembered null answer is not asked for again.
    if (answers.containsKey(key)) {
      return answers.get(key);
    }

    // If the call throws, nothing is stored, and the next lookup asks again.
    final V answer = call.get();

    answers.put(key, answer);

    return answer;
  }
}
