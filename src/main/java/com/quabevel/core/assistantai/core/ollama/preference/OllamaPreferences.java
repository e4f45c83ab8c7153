/*
 * Holds one user's Ollama settings as a record and defines the schemas under which the user edits
 * them. fromPreferences reads the three stored values under their full preference paths. It falls
 * back to DEFAULT_URL for the URL and to false for metadata sharing, and always pairs them with
 * the documentation retrieval config. Every schema carries a condition that the
 * supported-platforms preference equals "ollama". platformDescription supplies the welcome message
 * and takes the model and sharing keys from the schema ids.
 */
package com.quabevel.core.assistantai.core.ollama.preference;

import com.quabevel.core.assistantai.core.AssistantAiPreferenceService;
import com.quabevel.core.assistantai.core.AssistantAiPreferences;
import com.quabevel.core.assistantai.core.model.ChatMessage;
import com.quabevel.core.assistantai.core.model.PlatformAdministrationLevel;
import com.quabevel.core.assistantai.core.model.PlatformDescription;
import com.quabevel.core.assistantai.core.model.PlatformPreferenceKeys;
import com.quabevel.core.assistantai.core.rag.RagConfig;
import com.quabevel.pro.common.Product;
import com.quabevel.pro.preference.api.conditions.ConditionType;
import com.quabevel.pro.preference.api.conditions.ValueCondition;
import com.quabevel.pro.preference.api.enums.PreferenceSchemaOption;
import com.quabevel.pro.preference.api.enums.PreferenceScope;
import com.quabevel.pro.preference.api.schemas.BasePreferenceSchema;
import com.quabevel.pro.preference.api.schemas.BooleanPreferenceSchema;
import com.quabevel.pro.preference.api.schemas.StringPreferenceSchema;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import static com.quabevel.core.assistantai.core.AssistantAiUserPreferenceContribution.getFullPreferencePath;

/** Settings of a local Ollama server: where it runs and which of its models answers. */
public record OllamaPreferences(String url, String model, boolean isMetadataShared, RagConfig ragConfig)
        implements AssistantAiPreferences {

    public static final String PLATFORM_NAME = "ollama";
    public static final String PLATFORM_LABEL = "Ollama";
    /**
     * Used both as the URL schema's default and as the read fallback in fromPreferences, so a user
     * who never set a URL gets the same server either way.
     */
    public static final String DEFAULT_URL = "http://localhost:11434";
    /**
     * These are short keys. fromPreferences and platformCondition expand them to full paths with
     * getFullPreferencePath.
     */
    private static final String URL_KEY = "ollama.url";
    private static final String MODEL_KEY = "ollama.model";
    private static final String SHARE_METADATA_KEY = "ollama.share-metadata";
    private static final String GROUP = "AI Assistant";

    private static final StringPreferenceSchema URL_PREFERENCE = new StringPreferenceSchema("assistant-ai", URL_KEY, 1,
            "Server URL", GROUP, null, DEFAULT_URL, EnumSet.noneOf(PreferenceSchemaOption.class),
            "Where your Ollama server runs.", platformCondition(), PreferenceScope.USER, null,
            Set.of(Product.values()), List.of());
    /**
     * Passes null where the URL schema passes its default, so no model is preset. fromPreferences
     * reads this value through getModel with the platform label, not through getStringValue.
     */
    public static final StringPreferenceSchema MODEL_PREFERENCE = new StringPreferenceSchema("assistant-ai", MODEL_KEY,
            2, "Model", GROUP, null, null, EnumSet.noneOf(PreferenceSchemaOption.class),
            "The name of a model your Ollama server has pulled, for example llama3.2.", platformCondition(),
            PreferenceScope.USER, null, Set.of(Product.values()), List.of());
    /**
     * The false here matches the false fallback in fromPreferences, so an unset value reads the
     * same everywhere.
     */
    public static final BooleanPreferenceSchema SHARE_METADATA_PREFERENCE = new BooleanPreferenceSchema("assistant-ai",
            SHARE_METADATA_KEY, 3, "Share database metadata with AI Assistant", GROUP, null, false,
            EnumSet.noneOf(PreferenceSchemaOption.class),
            "Provide additional context to improve the accuracy of AI-generated code.", platformCondition(),
            PreferenceScope.USER, null);

    public static Collection<BasePreferenceSchema> getSchema() {
        // The list keeps the schema order: URL, model, metadata sharing.
        return List.of(URL_PREFERENCE, MODEL_PREFERENCE, SHARE_METADATA_PREFERENCE);
    }

    public static OllamaPreferences fromPreferences(final AssistantAiPreferenceService preferences) {
        // The RAG config is not a user preference: every instance gets the shared
        // RagConfig.documentation() value.
        return new OllamaPreferences(
                preferences.getStringValue(getFullPreferencePath(URL_KEY), DEFAULT_URL),
                preferences.getModel(getFullPreferencePath(MODEL_KEY), PLATFORM_LABEL),
                preferences.getBooleanValue(getFullPreferencePath(SHARE_METADATA_KEY), false),
                RagConfig.documentation());
    }

    public static PlatformDescription platformDescription() {
        // Only the USER administration level is listed. The preference keys come from the schemas'
        // own ids, so they cannot drift from the schemas.
        return new PlatformDescription(
                PLATFORM_NAME,
                List.of(PlatformAdministrationLevel.USER),
                PLATFORM_LABEL,
                ChatMessage.newSystemMessage("Hi, how can I help you today? " + System.lineSeparator()
                        + "Enter your request in the space below, and I will do my best to assist you.", null),
                "/assets/ollama/ollama.svg",
                new PlatformPreferenceKeys(MODEL_PREFERENCE.getId(), SHARE_METADATA_PREFERENCE.getId()));
    }

    private static ValueCondition platformCondition() {
        // Each call builds a new condition, and all of them have the same path, type and value.
        return new ValueCondition(getFullPreferencePath("supported-platforms"), ConditionType.EQUALS, PLATFORM_NAME);
    }

    @Override
    public String identifier() {
        return url + "/" + model;
    }
}
