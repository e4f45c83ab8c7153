/*
 * Keeps capability sets per server and model, so the detector runs only on the first lookup of a
 * key.
 */
package com.quabevel.core.assistantai.core.ollama;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/** Capabilities per server and model, so each model is asked about once. */
public class OllamaCapabilityCache {

    private final Map<String, Set<String>> capabilities = new ConcurrentHashMap<>();

    public Set<String> get(final String url, final String model, final Supplier<Set<String>> detect) {
        // The key is url|model. An empty set is stored like any other result, so a failed
        // detection is not retried.
        return capabilities.computeIfAbsent(url + "|" + model, key -> detect.get());
    }
}
