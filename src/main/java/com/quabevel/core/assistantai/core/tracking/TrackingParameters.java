/*
 * An immutable, builder-made record of one assistant call's tracking data, flattened by
 * toProperties into a map of event properties. The primitive fields always appear in the map, and
 * the four string fields appear only when non-null, so the map never holds a null value. The
 * builder's currentTimestamp stamps the wall-clock time in milliseconds; without it or an explicit
 * timestamp, the field stays 0.
 */
package com.quabevel.core.assistantai.core.tracking;

import java.util.HashMap;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

/** What the tracking event of one assistant call reports. */
@Value
@Builder
public class TrackingParameters {
    long timestamp;
    String platform;
    String sessionId;
    String modelName;
    boolean isCustomPromptOn;
    boolean isMetadataShared;
    boolean isExecutedSuccessfully;
    boolean isThinkingEnabled;
    long duration;
    String errorType;

    /** Event properties; absent values are left out. */
    Map<String, Object> toProperties() {
        final Map<String, Object> properties = new HashMap<>();
        properties.put("timestamp", timestamp);
        properties.put("custom_prompt_on", isCustomPromptOn);
        properties.put("metadata_shared", isMetadataShared);
        properties.put("executed_successfully", isExecutedSuccessfully);
        properties.put("thinking_enabled", isThinkingEnabled);
        properties.put("duration", duration);
        putIfPresent(properties, "platform", platform);
        putIfPresent(properties, "session_id", sessionId);
        putIfPresent(properties, "model_name", modelName);
        putIfPresent(properties, "error_type", errorType);
        return properties;
    }

    /**
     * Keeps nulls out of the map; an empty string is still put.
     */
    private static void putIfPresent(final Map<String, Object> properties, final String key, final Object value) {
        if (value != null) {
            properties.put(key, value);
        }
    }

    public static class TrackingParametersBuilder {
        public TrackingParametersBuilder currentTimestamp() {
            this.timestamp = System.currentTimeMillis();
            return this;
        }
    }
}
