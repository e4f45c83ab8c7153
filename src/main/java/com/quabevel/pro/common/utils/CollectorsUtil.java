/*
 * Collects stream elements into a HashMap where duplicate keys are tolerated.
 */
package com.quabevel.pro.common.utils;

import java.util.HashMap;
import java.util.function.Function;
import java.util.stream.Collector;

public final class CollectorsUtil {

    private CollectorsUtil() {
    }

    /**
     * Unlike Collectors.toMap, a repeated key does not throw: the later value replaces the earlier
     * one, as HashMap.put does. Null values are kept.
     */
    public static <T, K, V> Collector<T, ?, HashMap<K, V>> toHashMap(
            Function<? super T, ? extends K> keyMapper,
            Function<? super T, ? extends V> valueMapper) {
        // Example: the pairs ("a",1) and ("a",2), keyed on the first part, give {a=2}.
        return Collector.of(
                HashMap::new,
                (map, element) -> map.put(keyMapper.apply(element), valueMapper.apply(element)),
                (left, right) -> {
                    // In parallel streams the right part holds later elements, so putAll keeps the
                    // rule that later values win.
                    left.putAll(right);
                    return left;
                });
    }
}
