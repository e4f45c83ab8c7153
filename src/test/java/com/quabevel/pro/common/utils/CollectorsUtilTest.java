/*
 * Checks CollectorsUtil.toHashMap on a stream with a repeated key and a null value.
 */
package com.quabevel.pro.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class CollectorsUtilTest {

    @Test
    void repeatedKeysKeepTheLastValueAndNullValuesStay() {
        // "root" comes twice, and "empty=" maps to a null value.
        HashMap<String, String> map = Stream.of("root=a", "child=b", "root=c", "empty=")
                .collect(CollectorsUtil.toHashMap(
                        entry -> entry.substring(0, entry.indexOf('=')),
                        entry -> entry.endsWith("=") ? null : entry.substring(entry.indexOf('=') + 1)));

        // Map.of rejects null values, so the null entry is put in afterwards.
        Map<String, String> expected = new HashMap<>(Map.of("root", "c", "child", "b"));
        expected.put("empty", null);
        // The later "root=c" replaced "root=a", and the null value was kept instead of causing an
        // error.
        assertEquals(expected, map);
    }
}
