/*
 * Holds the settings needed to reach Gemini, along with the catalog of selectable models.
 * fromPreferences reads the key, endpoint, model and metadata flag through
 * AssistantAiPreferenceService and builds a record from them, passing the model id through
 * resolveModelId so that a stored retired id becomes its replacement. MODELS feeds two derived
 * maps: MODELS_BY_ID for findModel, and SUPPORTED_MODELS, which both schema classes copy as the
 * model field's options.
 */
package com.quabevel.core.assistantai.core.gemini.preference;

import com.quabevel.core.assistantai.core.AssistantAiPreferenceService;
import com.quabevel.core.assistantai.core.AssistantAiPreferences;
import com.quabevel.core.assistantai.core.AssistantAiUserPreferenceContribution;
import com.quabevel.core.assistantai.core.model.ChatMessage;
import com.quabevel.core.assistantai.core.model.PlatformAdministrationLevel;
import com.quabevel.core.assistantai.core.model.PlatformDescription;
import com.quabevel.core.assistantai.core.model.PlatformPreferenceKeys;
import com.quabevel.core.assistantai.core.rag.RagConfig;
import com.quabevel.pro.preference.api.schemas.BasePreferenceSchema;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Google Gemini preferences record that holds user preferences for the Gemini platform.
 */
public record GeminiPreferences(String apiKey,
                                String apiUrl,
                                String model,
                                boolean isMetadataShared,
                                RagConfig ragConfig)
implements AssistantAiPreferences
{
    public static final String PLATFORM_ID = "gemini";

    public static final String API_KEY_URL = "https://aistudio.google.com/u/0/apikey";

    public static final String GEMINI_API_URL = "https://generativelanguage.googleapis.com";

    public static final String DEFAULT_MODEL = "gemini-3.5-flash-lite";

    /**
     * Every entry carries the same 1,048,576 value. Ids must be unique, because both derived maps
     * below use toUnmodifiableMap, which throws on a duplicate key and would fail class
     * initialization.
     */
    private static final List<GeminiModel> MODELS = List.of(
            new GeminiModel("gemini-2.5-flash-lite", "Gemini 2.5 Flash Lite", 1_048_576L),
            new GeminiModel("gemini-2.5-flash", "Gemini 2.5 Flash", 1_048_576L),
            new GeminiModel("gemini-2.5-pro", "Gemini 2.5 Pro", 1_048_576L),
            new GeminiModel("gemini-3.1-flash-lite", "Gemini 3.1 Flash Lite", 1_048_576L),
            new GeminiModel("gemini-3-flash-preview", "Gemini 3 Flash Preview", 1_048_576L),
            new GeminiModel("gemini-3.1-pro-preview", "Gemini 3.1 Pro Preview", 1_048_576L),
            new GeminiModel("gemini-3.5-flash-lite", "Gemini 3.5 Flash Lite", 1_048_576L),
            new GeminiModel("gemini-3.6-flash", "Gemini 3.6 Flash", 1_048_576L),
            new GeminiModel("gemini-3.8-flash", "Gemini 3.8 Flash", 1_048_576L),
            new GeminiModel("gemini-4-argon", "Gemini 4 Argon", 1_048_576L)
    );

    /**
     * Retired model IDs mapped to their replacement.
     * Preferences referencing a retired ID are resolved to the replacement.
     */
    public static final Map<String, String> RETIRED_MODELS = Map.of(
            "gemini-3.7-flash", "gemini-3.8-flash",
            "gemini-3.5-flash", "gemini-3.6-flash");

    /**
     * Static fields initialize in textual order, so MODELS has to stay declared above this map and
     * the next one.
     */
    private static final Map<String, GeminiModel> MODELS_BY_ID = MODELS.stream()
            .collect(Collectors.toUnmodifiableMap(GeminiModel::id, m -> m));

    /**
     * Maps id to display name, e.g. gemini-2.5-pro to Gemini 2.5 Pro. The schemas wrap it in a
     * TreeMap, so the options appear sorted by id rather than in list order.
     */
    public static final Map<String, String> SUPPORTED_MODELS = MODELS.stream()
            .collect(Collectors.toUnmodifiableMap(GeminiModel::id, GeminiModel::name));

    /**
     * Maps a possibly retired model ID to its replacement.
     * Unknown and already-current IDs are returned unchanged.
     */
    public static String resolveModelId(String id)
    {
        // Resolution takes one step only. gemini-3.5-flash becomes gemini-3.6-flash, while
        // gemini-3.5-flash-lite, a current id, comes back unchanged, and a replacement is never
        // looked up again.
        return id == null ? null : RETIRED_MODELS.getOrDefault(id, id);
    }

    /**
     * Looks up a Gemini model by ID.
     * Known models return their configured catalog entry; unknown IDs fall back to an entry
     * that uses the ID as the name.
     */
    public static GeminiModel findModel(String id)
    {
        var resolvedId = resolveModelId(id);
        // getOrDefault takes its default eagerly, so the fallback entry is built on every call,
        // even for known ids. An unknown id x yields a model whose id and name are both x.
        return MODELS_BY_ID.getOrDefault(resolvedId, new GeminiModel(resolvedId, resolvedId, 1_048_576L));
    }

    public static final String API_KEY_LABEL = "API Key";

    public static final String PLATFORM_LABEL = "Google Gemini";

    public static PlatformDescription platformDescription()
    {
        // Marks the platform as configurable only at user administration level. Its preference
        // keys point at the user-level model and metadata fields, not the system ones.
        return new PlatformDescription(
                PLATFORM_ID,
                Set.of(PlatformAdministrationLevel.USER),
                PLATFORM_LABEL,
                ChatMessage.newSystemMessage(
                        "Hi, how can I help you today? " + System.lineSeparator() +
                                "Enter your request in the space below, and I will do my best to assist you. However, it's recommended to double-check my suggestions for accuracy and cross-reference them, as there may be errors or unexpected results.",
                        null),
                "/assets/google/gemini.svg",
                new PlatformPreferenceKeys(
                        GeminiUserPreferences.MODEL_PREFERENCE_FIELD.getId(),
                        GeminiUserPreferences.SHARE_METADATA_PREFERENCE_FIELD.getId()
                )
        );
    }

    /**
     * Creates a new instance of {@link GeminiPreferences} from user preferences.
     */
    public static GeminiPreferences fromPreferences(AssistantAiPreferenceService preferences)
    {
        // Every value here is read under the full path built from a user-level key. The secret
        // lookup also receives the platform label, the key label and the key page address.
        var apiKey = preferences.getSecret(
                AssistantAiUserPreferenceContribution.getFullPreferencePath(GeminiUserPreferences.API_KEY_KEY),
                PLATFORM_LABEL,
                API_KEY_LABEL,
                API_KEY_URL
        );
        // Falls back to GEMINI_API_URL when no endpoint is stored.
        var apiUrl = preferences.getStringValue(
                AssistantAiUserPreferenceContribution.getFullPreferencePath(GeminiUserPreferences.URL_KEY),
                GEMINI_API_URL
        );
        var model = resolveModelId(preferences.getModel(
                AssistantAiUserPreferenceContribution.getFullPreferencePath(GeminiUserPreferences.MODEL_KEY),
                PLATFORM_LABEL
        ));
        // No default is passed here, unlike the endpoint read above.
        var isMetadataShared = preferences.getBooleanValue(
                AssistantAiUserPreferenceContribution.getFullPreferencePath(GeminiUserPreferences.SHARE_METADATA_KEY)
        );
        // Retrieval settings are not read from preferences; every instance gets
        // RagConfig.documentation().
        return new GeminiPreferences(apiKey, apiUrl, model, isMetadataShared, RagConfig.documentation());
    }

    /**
     * Returns the schema for the Gemini preferences.
     *
     * @return a collection of preference schemas
     */
    public static Collection<BasePreferenceSchema> getSchema()
    {
        // User schemas come first, then system ones, collected into an unmodifiable list by
        // Stream.toList.
        return Stream.concat(
                GeminiUserPreferences.getSchema().stream(),
                GeminiSystemPreferences.getSchema().stream()
        ).toList();
    }

    @Override
    public String identifier()
    {
        // The chosen model id, already resolved from any retired id, identifies these preferences.
        return this.model;
    }
}
