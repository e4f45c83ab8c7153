/*
 * Merges a patch into a metadata map: a null value deletes its key, a map value merges into an
 * existing map value at any depth, and any other value overwrites.
 */
package com.quabevel.core.assistantai.core.history;

import java.util.LinkedHashMap;
import java.util.Map;

final class MetadataPatch {

    private MetadataPatch() {
    }

    /**
     * A null or empty patch returns current itself. Otherwise the result is a new map and current
     * is left unchanged, but current must then be non-null. For example, {a:{x:1,y:2},b:3} patched
     * with {a:{y:null},b:null} gives {a:{x:1}}.
     */
    static Map<String, Object> apply(Map<String, Object> current, Map<String, Object> patch) {
        if (patch == null || patch.isEmpty()) {
            return current;
        }

        LinkedHashMap<String, Object> merged = new LinkedHashMap<>(current);
        patch.forEach((key, value) -> {
            if (value == null) {
                merged.remove(key);
                return;
            }
            merged.put(key, mergeValue(merged.get(key), value));
        });
        return merged;
    }

    @SuppressWarnings("unchecked")
    private static Object mergeValue(Object current, Object incoming) {
        if (current instanceof Map<?, ?> currentMap && incoming instanceof Map<?, ?> incomingMap) {
            return apply((Map<String, Object>) currentMap, (Map<String, Object>) incomingMap);
        }
        return incoming;
    }
}
