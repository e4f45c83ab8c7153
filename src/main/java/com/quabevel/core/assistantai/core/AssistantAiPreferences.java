/*
 * One platform's settings: the model or platform they target, and whether metadata may be shared.
 * Value equality matters because the settings are used as cache keys.
 */
package com.quabevel.core.assistantai.core;

/**
 * The settings of one AI platform, read from the preferences. Implementations are compared by
 * value: the client cache keys on them.
 */
public interface AssistantAiPreferences {

    /** The model (or platform) these settings talk to. */
    String identifier();

    boolean isMetadataShared();
}
