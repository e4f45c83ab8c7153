/*
 * Reads BedrockPreferences through a PreferenceService that serves only getValues from a map each
 * test fills. Blank or missing model and region give defaults, a missing required key yields
 * preference_not_found naming the schema's title, and a switch holding text yields
 * preferences_configured_incorrectly.
 */
package com.quabevel.core.assistantai.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quabevel.core.assistantai.api.AssistantAiException;
import com.quabevel.core.assistantai.core.bedrock.BedrockPreferences;
import com.quabevel.pro.preference.api.PreferenceService;
import com.quabevel.pro.preference.api.PreferenceValueGetter;
import com.quabevel.pro.preference.api.PreferenceValueRepresentation;
import com.quabevel.pro.preference.api.representations.PreferenceSchemaRepresentation;
import com.quabevel.pro.preference.api.schemas.BasePreferenceSchema;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The Bedrock settings as an admin leaves them: defaults, missing keys and wrongly typed values. */
class PreferenceExtractorTest {

    /**
     * Preference id to raw value, as the admin set it; the type is not checked on the way in.
     */
    private final Map<String, Object> values = new HashMap<>();
    /**
     * Only getValues and setValue are served; both getValue forms throw, so fromPreferences must
     * read through getValues.
     */
    private final PreferenceService preferences = new PreferenceService() {
        @Override
        public <T> T getValue(BasePreferenceSchema<T> schema) {
            throw new UnsupportedOperationException();
        }

        @Override
        public <T> T getValue(PreferenceValueGetter<T> getter) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Collection<PreferenceValueRepresentation> getValues() {
            return values.entrySet().stream()
                    .map(e -> new PreferenceValueRepresentation(e.getKey(), e.getValue())).toList();
        }

        @Override
        public Collection<PreferenceSchemaRepresentation> getSchemas() {
            return List.of();
        }

        @Override
        public void setValue(String id, Object value) {
            values.put(id, value);
        }
    };

    @Test
    void unsetModelAndRegionFallBackToDefaults() {
        values.put("assistant-ai.bedrock.access-key", "a");
        values.put("assistant-ai.bedrock.secret-key", "s");
        values.put("assistant-ai.bedrock.share-metadata", true);
        // A blank model name counts as unset, and no region is set.
        values.put("assistant-ai.bedrock.model-name", " ");

        final var read = BedrockPreferences.fromPreferences(preferences);

        assertEquals(BedrockPreferences.DEFAULT_SELECTED_MODEL, read.modelName());
        assertEquals("us-east-1", read.region());
        // Thinking is off when nothing enables it.
        assertEquals(false, read.isThinkingEnabled());
    }

    @Test
    void missingValueIsNamedByItsSchema() {
        // Only the access key is set, so the secret key is missing.
        values.put("assistant-ai.bedrock.access-key", "a");

        final var error = assertThrows(AssistantAiException.class, () -> BedrockPreferences.fromPreferences(preferences));

        assertEquals("preference_not_found", error.getCode());
        // The message carries the schema's display title, not the preference id.
        assertEquals("AI Assistant preference 'Secret Access Key' is not set", error.getMessage());
    }

    @Test
    void switchHoldingTextIsMisconfigured() {
        values.put("assistant-ai.bedrock.access-key", "a");
        values.put("assistant-ai.bedrock.secret-key", "s");
        // Text in a boolean switch is rejected rather than read as true or false.
        values.put("assistant-ai.bedrock.share-metadata", "yes");

        final var error = assertThrows(AssistantAiException.class, () -> BedrockPreferences.fromPreferences(preferences));

        assertEquals("preferences_configured_incorrectly", error.getCode());
    }
}
