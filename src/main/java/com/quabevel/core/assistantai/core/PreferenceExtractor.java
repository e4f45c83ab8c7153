/*
 * Resolves a platform's settings by id from the values of a given PreferenceService, scanning the
 * list on each call with no caching. Every public getter goes through one lookup that treats an
 * absent entry and a null value alike. The getters differ in whether a miss throws, falls back to
 * a default, or also rejects blank text. Error messages use the schema's display name when a
 * schema with that id was passed in, and the raw key otherwise.
 */
package com.quabevel.core.assistantai.core;

import com.quabevel.core.assistantai.api.AssistantAiException;
import com.quabevel.pro.preference.api.PreferenceService;
import com.quabevel.pro.preference.api.PreferenceValueRepresentation;
import com.quabevel.pro.preference.api.schemas.BasePreferenceSchema;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

/**
 * Reads a platform's values straight from {@link PreferenceService}; the platform's schemas give
 * the names that error messages show.
 */
public class PreferenceExtractor {

    private final Collection<BasePreferenceSchema> schemas;

    public PreferenceExtractor(final Collection<BasePreferenceSchema> schemas) {
        this.schemas = schemas;
    }

    /** A value that is absent or null counts as missing. */
    public Optional<String> getOptionalStringValue(final PreferenceService preferenceService, final String key) {
        return value(preferenceService, key).map(Object::toString);
    }

    /**
     * A missing value throws preferenceNotFound; an empty or blank string counts as present and is
     * returned as it is.
     */
    public String getStringValue(final PreferenceService preferenceService, final String key) {
        return getOptionalStringValue(preferenceService, key)
                .orElseThrow(() -> AssistantAiException.preferenceNotFound(nameOf(key)));
    }

    public String getStringValue(final PreferenceService preferenceService, final String key, final String defaultValue) {
        return getOptionalStringValue(preferenceService, key).orElse(defaultValue);
    }

    /**
     * A missing value throws preferenceNotFound; a present value that is not a Boolean, such as
     * the string "true", throws preferencesConfiguredIncorrectly.
     */
    public boolean getBooleanValue(final PreferenceService preferenceService, final String key) {
        return toBoolean(key, value(preferenceService, key)
                .orElseThrow(() -> AssistantAiException.preferenceNotFound(nameOf(key))));
    }

    /**
     * Only a missing value falls back to the default; a wrongly typed value still throws, so the
     * default never hides a bad setting.
     */
    public boolean getBooleanValue(final PreferenceService preferenceService, final String key, final boolean defaultValue) {
        return value(preferenceService, key).map(value -> toBoolean(key, value)).orElse(defaultValue);
    }

    /** A blank model falls back to the default too. */
    public String getModel(final PreferenceService preferenceService, final String key, final String defaultModel) {
        return getOptionalStringValue(preferenceService, key).filter(s -> !s.isBlank()).orElse(defaultModel);
    }

    /** A blank key is missing; the error tells where to get one. */
    public String getApiKey(final PreferenceService preferenceService, final String key, final String platformLabel,
                            final String apiKeyLabel, final String apiKeyUrl) {
        return getOptionalStringValue(preferenceService, key)
                .filter(s -> !s.isBlank())
                .orElseThrow(() -> AssistantAiException.apiKeyNotFound(platformLabel, apiKeyLabel, apiKeyUrl));
    }

    private static Optional<Object> value(final PreferenceService preferenceService, final String key) {
        // Only the first value with a matching id is used, so a duplicate id later in the list is
        // ignored.
        return preferenceService.getValues().stream()
                .filter(value -> value.getId().equals(key))
                .findFirst()
                .map(PreferenceValueRepresentation::getValue)
                .filter(Objects::nonNull);
    }

    private boolean toBoolean(final String key, final Object value) {
        if (value instanceof Boolean b) {
            return b;
        }
        throw AssistantAiException.preferencesConfiguredIncorrectly(nameOf(key));
    }

    /**
     * Falls back to the key itself when no schema has that id, so a message always names
     * something.
     */
    private String nameOf(final String key) {
        return schemas.stream()
                .filter(schema -> schema.getId().equals(key))
                .findFirst()
                .map(BasePreferenceSchema::getName)
                .orElse(key);
    }
}
