package com.quabevel.core.assistantai.api;

import java.util.Collection;

/** An AI platform as the client lists it: who may configure it, its welcome text and its preference keys. */
public record PlatformDescriptionRepresentation(
        String id,
        Collection<String> supportedPreferenceType,
        String label,
        String welcomeMessage,
        String icon,
        String modelPreferenceKey,
        String sharePreferenceKey) {
}
