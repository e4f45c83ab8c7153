package com.quabevel.core.assistantai.core.model;

/** Ids of a platform's model and share-metadata preferences. */
public record PlatformPreferenceKeys(String model, String share) {
}
