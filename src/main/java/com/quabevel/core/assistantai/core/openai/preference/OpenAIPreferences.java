/*
 * Describes the OpenAI chat platform through three parts: a static table of known models, the
 * settings schema, and a record that holds one resolved configuration. fromPreferences reads the
 * user-scoped keys declared in OpenAIUserPreferences from the preference service. It packs them,
 * together with the documentation RAG preset, into the record. getSchema hands both user and
 * system schemas to the caller, and getPlatformDescriptor supplies the name, label, greeting and
 * icon used to list the platform. The model table is the single source for findModel lookups and
 * for the option lists of both settings forms.
 */
package com.quabevel.core.assistantai.core.openai.preference;

import com.quabevel.core.assistantai.core.AssistantAiPreferenceService;
import com.quabevel.core.assistantai.core.AssistantAiPreferences;
import com.quabevel.core.assistantai.core.model.ChatMessage;
import com.quabevel.core.assistantai.core.model.PlatformAdministrationLevel;
import com.quabevel.core.assistantai.core.model.PlatformDescription;
import com.quabevel.core.assistantai.core.model.PlatformPreferenceKeys;
import com.quabevel.core.assistantai.core.rag.RagConfig;
import com.quabevel.pro.preference.api.schemas.BasePreferenceSchema;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.quabevel.core.assistantai.core.AssistantAiUserPreferenceContribution.getFullPreferencePath;

/**
 * Holds the resolved settings for one use of the platform; url holds BASE_URL unless a value has
 * been stored.
 */
public record OpenAIPreferences(String url,
                                String apiKey,
                                String model,
                                boolean isMetadataShared,
                                RagConfig ragConfig) implements AssistantAiPreferences {

    public static final String BASE_URL = "https://api.openai.com/v1";
    public static final String PLATFORM_NAME = "open-ai";
    public static final String PLATFORM_LABEL = "OpenAI";
    public static final String PAID_ACCOUNT_INSTRUCTION =
            "Create OpenAI paid account: https://platform.openai.com/account/billing/overview";
    public static final String DEFAULT_MODEL = "gpt-6.1-sol";
    public static final String GPT_6_LUNA = "gpt-6-luna";
    public static final String API_KEY_LABEL = "API Key";
    public static final String API_KEY_URL = "https://platform.openai.com/account/api-keys";
    /**
     * Context window given to any id that findModel cannot find in MODELS.
     */
    private static final int DEFAULT_GPT_CONTEXT_WINDOW = 128000;
    /**
     * Each entry's third value is its context window, the slot findModel fills with
     * DEFAULT_GPT_CONTEXT_WINDOW. Ids must be unique: both maps below are built with
     * toUnmodifiableMap, which throws IllegalStateException on a duplicate key, and that would
     * fail class initialization.
     */
    private static final List<OpenAiModel> MODELS = List.of(
            new OpenAiModel("gpt-4.1", "GPT-4.1", 1047576, false, false),
            new OpenAiModel("gpt-4.1-mini", "GPT-4.1 Mini", 1047576, false, false),
            new OpenAiModel("gpt-4o", "GPT-4o", 128000, false, false),
            new OpenAiModel("gpt-4o-mini", "GPT-4o Mini", 128000, false, false),
            new OpenAiModel("gpt-5.1", "GPT-5.1", 400000, true, false),
            new OpenAiModel("gpt-5.2", "GPT-5.2", 400000, true, false),
            new OpenAiModel("gpt-5.2-pro", "GPT-5.2 Pro", 400000, true, true),
            new OpenAiModel("gpt-5.3-codex", "GPT-5.3 Codex", 400000, true, true),
            new OpenAiModel("gpt-5.4", "GPT-5.4", 1050000, true, false),
            new OpenAiModel("gpt-5.4-mini", "GPT-5.4 Mini", 400000, true, false),
            new OpenAiModel("gpt-5.4-nano", "GPT-5.4 Nano (deprecated)", 400000, true, false),
            new OpenAiModel("gpt-5.4-pro", "GPT-5.4 Pro", 1050000, true, true),
            new OpenAiModel("gpt-5.5", "GPT-5.5", 1050000, true, false),
            new OpenAiModel("gpt-5.5-pro", "GPT-5.5 Pro", 1050000, true, true),
            new OpenAiModel("gpt-5.6-luna", "GPT-5.6 Luna", 1050000, true, true),
            new OpenAiModel("gpt-5.6-sol", "GPT-5.6 Sol", 1050000, true, true),
            new OpenAiModel("gpt-5.6-terra", "GPT-5.6 Terra", 1050000, true, true),
            new OpenAiModel("gpt-6.1-sol", "GPT-6.1 Sol", 1050000, true, true),
            new OpenAiModel("gpt-6-sol", "GPT-6 Sol", 922000, true, true),
            new OpenAiModel("gpt-6-astra", "GPT-6 Astra", 1050000, true, true),
            new OpenAiModel("gpt-6-luna", "GPT-6 Luna", 1050000, true, true)
    );
    private static final Map<String, OpenAiModel> MODELS_BY_ID = MODELS.stream()
            .collect(Collectors.toUnmodifiableMap(OpenAiModel::id, m -> m));
    /**
     * Maps each id to its display label, e.g. "gpt-4o" to "GPT-4o". The iteration order of this
     * map is unspecified, so the schema classes copy it into a TreeMap to list the options sorted
     * by id.
     */
    public static final Map<String, String> SUPPORTED_MODELS = MODELS.stream()
            .collect(Collectors.toUnmodifiableMap(OpenAiModel::id, OpenAiModel::name));
    /**
     * Same string as OpenAIUserPreferences.URL_KEY, so fromPreferences reads the value edited
     * through URL_PREFERENCE_FIELD. If the two strings diverged, the read would fall back to
     * BASE_URL.
     */
    private static final String URL_KEY_KEY = "open-ai.url";

    /**
     * Never returns null. findModel("gpt-4o") gives the table entry with 128000, while
     * findModel("my-model") gives a new entry whose id and name are both "my-model", with the
     * 128000 default and both flags false. The fallback object is built on every call, even when
     * the id is found.
     */
    public static OpenAiModel findModel(String id) {
        return MODELS_BY_ID.getOrDefault(id,
                new OpenAiModel(id, id, DEFAULT_GPT_CONTEXT_WINDOW, false, false)
        );
    }

    /**
     * Returns the four user schemas followed by the three system schemas as one list, in that
     * order.
     */
    public static Collection<BasePreferenceSchema> getSchema() {
        return Stream.concat(
                OpenAIUserPreferences.getSchema().stream(),
                OpenAISystemPreferences.getSchema().stream()
        ).toList();
    }

    /**
     * Each key is widened by getFullPreferencePath before lookup, and the URL falls back to
     * BASE_URL. The platform label, key label and key page are also passed to getSecret. Only
     * user-scoped keys are read here, and the RAG settings are always the documentation preset
     * rather than a stored value.
     */
    public static OpenAIPreferences fromPreferences(AssistantAiPreferenceService preferences) {
        return new OpenAIPreferences(
                preferences.getStringValue(getFullPreferencePath(URL_KEY_KEY), BASE_URL),
                preferences.getSecret(getFullPreferencePath(OpenAIUserPreferences.API_KEY_KEY),
                        PLATFORM_LABEL, API_KEY_LABEL, API_KEY_URL),
                preferences.getModel(getFullPreferencePath(OpenAIUserPreferences.MODEL_KEY), PLATFORM_LABEL),
                preferences.getBooleanValue(getFullPreferencePath(OpenAIUserPreferences.SHARE_METADATA)),
                RagConfig.documentation()
        );
    }

    /**
     * Lists both the ADMIN and USER administration levels. The greeting is a system message built
     * with a null second argument. The preference keys are the ids of the user-scoped model and
     * share-metadata fields, not their system counterparts.
     */
    public static PlatformDescription getPlatformDescriptor() {
        return new PlatformDescription(
                PLATFORM_NAME,
                List.of(PlatformAdministrationLevel.ADMIN, PlatformAdministrationLevel.USER),
                PLATFORM_LABEL,
                ChatMessage.newSystemMessage("Hi, how can I help you today? " + System.lineSeparator()
                        + "Enter your request in the space below, and I will do my best to assist you."
                        + " However, it's recommended to double-check my suggestions for accuracy and cross-reference them,"
                        + " as there may be errors or unexpected results.", null),
                "/assets/openai/chatgpt.svg",
                new PlatformPreferenceKeys(OpenAIUserPreferences.MODEL_PREFERENCE_FIELD.getId(),
                        OpenAIUserPreferences.SHARE_METADATA_PREFERENCE_FIELD.getId())
        );
    }

    /**
     * The selected model id serves as the identifier, so two configurations that differ only in
     * URL or key report the same identifier.
     */
    @Override
    public String identifier() {
        return model();
    }
}
