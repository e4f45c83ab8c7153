/*
 * Pairs each effort value with its display label; the static map is built once and wrapped as
 * unmodifiable.
 */
package com.quabevel.core.assistantai.core.anthropic.thinking;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The effort levels offered for adaptive thinking, from least to most; "max" and "xhigh" are Opus-tier only. */
public final class ThinkingEffortOptions {

    public static final Map<String, String> OPTIONS = Collections.unmodifiableMap(options());

    private ThinkingEffortOptions() {
    }

    private static Map<String, String> options() {
        // The LinkedHashMap keeps low, medium, high, xhigh and max in insertion order, which
        // copies such as the preference field rely on.
        Map<String, String> options = new LinkedHashMap<>();
        options.put("low", "Low");
        options.put("medium", "Medium");
        options.put("high", "High");
        options.put("xhigh", "Extra high");
        options.put("max", "Max");
        return options;
    }
}
