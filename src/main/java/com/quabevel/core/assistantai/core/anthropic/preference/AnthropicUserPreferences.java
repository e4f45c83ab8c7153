/*
 * Declares the user-level Anthropic settings as preference schemas and lists them in display order
 * through getSchema. Every field is shown only when the assistant's platform setting equals the
 * Anthropic platform name. The cache, thinking and thinking-effort fields also require the user's
 * model to be one of the models that AnthropicPreferences reports as supporting that feature.
 * Every field except the URL passes its system-level counterpart to the schema constructor.
 */
package com.quabevel.core.assistantai.core.anthropic.preference;

import com.quabevel.core.assistantai.core.AssistantAiUserPreferenceContribution;
import com.quabevel.core.assistantai.core.anthropic.thinking.ThinkingEffortOptions;
import com.quabevel.pro.common.Product;
import com.quabevel.pro.preference.api.PreferenceCondition;
import com.quabevel.pro.preference.api.conditions.CompositeCondition;
import com.quabevel.pro.preference.api.conditions.ConditionType;
import com.quabevel.pro.preference.api.conditions.ValueCondition;
import com.quabevel.pro.preference.api.enums.PreferenceSchemaOption;
import com.quabevel.pro.preference.api.enums.PreferenceScope;
import com.quabevel.pro.preference.api.schemas.BasePreferenceSchema;
import com.quabevel.pro.preference.api.schemas.BooleanPreferenceSchema;
import com.quabevel.pro.preference.api.schemas.PasswordPreferenceSchema;
import com.quabevel.pro.preference.api.schemas.StringPreferenceSchema;
import com.quabevel.pro.preference.api.schemas.StringPreferenceSchemaWithOptions;
import com.quabevel.pro.preference.api.subtitles.UrlSubtitle;
import com.quabevel.pro.preference.api.subtitles.UrlSubtitleTextComponent;
import com.quabevel.pro.preference.api.subtitles.UrlSubtitleUrlComponent;

import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * User-scope fields, shown only while "supported-platforms" is anthropic; each names its
 * system-level twin, whose stored value wins. Keys are the ones AnthropicPreferences reads.
 */
public final class AnthropicUserPreferences {
    /**
     * Renaming a key orphans values already stored under the old one; MODEL_KEY also feeds the
     * visibility conditions of the model-dependent fields.
     */
    public static final String API_KEY_KEY = "claude.api-key";
    public static final String MODEL_KEY = "claude.model";
    public static final String SHARE_METADATA_KEY = "claude.share-metadata";
    public static final String CONTEXT_CACHE_KEY = "claude.context-cache";
    public static final String THINKING_KEY = "claude.thinking";
    public static final String THINKING_EFFORT_KEY = "claude.thinking-effort";
    /** The messages API the provider calls; a run points it at a local server. */
    public static final String URL_KEY = "claude.url";
    public static final String DEFAULT_URL = "https://api.anthropic.com/v1/";

    /**
     * The API key field carries a subtitle that links to the key page and, unlike the URL field,
     * is limited to the PRO product.
     */
    public static final PasswordPreferenceSchema PASSWORD_PREFERENCE_FIELD = new PasswordPreferenceSchema(
            "assistant-ai", API_KEY_KEY, 1, AnthropicPreferences.API_KEY_LABEL, "AI Assistant", null, null,
            EnumSet.noneOf(PreferenceSchemaOption.class), null,
            new UrlSubtitle(List.of(new UrlSubtitleTextComponent("Copy-paste your API key here:"),
                    new UrlSubtitleUrlComponent(AnthropicPreferences.API_KEY_URL))),
            getPlatformCondition(), PreferenceScope.USER, AnthropicSystemPreferences.PASSWORD_PREFERENCE_FIELD,
            Set.of(Product.PRO), List.of());

    /**
     * The model options are copied into a TreeMap, so they are held sorted by model id rather than
     * in the supplied order; the default is AnthropicPreferences.DEFAULT_MODEL.
     */
    public static final StringPreferenceSchemaWithOptions MODEL_PREFERENCE_FIELD = new StringPreferenceSchemaWithOptions(
            "assistant-ai", MODEL_KEY, 2, "Model", "AI Assistant", null, AnthropicPreferences.DEFAULT_MODEL,
            EnumSet.noneOf(PreferenceSchemaOption.class),
            "AI Assistant has different models and techniques to handle the SQL completion process. "
                    + "Choose the one that best suits your needs.",
            getPlatformCondition(), PreferenceScope.USER, AnthropicSystemPreferences.MODEL_PREFERENCE_FIELD,
            new TreeMap<>(AnthropicPreferences.getSupportedModelsMap()));

    /**
     * Its condition fails for any model outside the cache-capable set; the default is off.
     */
    public static final BooleanPreferenceSchema CONTEXT_CACHE_PREFERENCE_FIELD = new BooleanPreferenceSchema(
            "assistant-ai", CONTEXT_CACHE_KEY, 3, "Enable Context Cache", "AI Assistant", null, false,
            EnumSet.noneOf(PreferenceSchemaOption.class),
            "Prompt caching retains context to enhance response speed and optimize token consumption.",
            getModelCondition(AnthropicPreferences.getCacheSupportedModels()), PreferenceScope.USER,
            AnthropicSystemPreferences.CONTEXT_CACHE_PREFERENCE_FIELD);

    public static final BooleanPreferenceSchema SHARE_METADATA_PREFERENCE_FIELD = new BooleanPreferenceSchema(
            "assistant-ai", SHARE_METADATA_KEY, 4, "Share database metadata with AI Assistant", "AI Assistant", null,
            false, EnumSet.noneOf(PreferenceSchemaOption.class),
            "Provide additional context to improve the accuracy of AI-generated code.",
            getPlatformCondition(), PreferenceScope.USER, AnthropicSystemPreferences.SHARE_METADATA_PREFERENCE_FIELD);

    /**
     * Legacy thinking is gated on the legacy-thinking model set and effort on the adaptive set;
     * when those sets do not overlap, a user's model meets at most one of the two conditions.
     */
    public static final BooleanPreferenceSchema THINKING_FIELD = new BooleanPreferenceSchema(
            "assistant-ai", THINKING_KEY, 5, "Enable extended thinking", "AI Assistant", null, false,
            EnumSet.noneOf(PreferenceSchemaOption.class),
            "Allow model to use a number of tokens to perform thinking process before providing the answer, "
                    + "increasing answer quality.",
            getModelCondition(AnthropicPreferences.getLegacyThinkingSupportedModels()), PreferenceScope.USER,
            AnthropicSystemPreferences.THINKING_FIELD);

    /**
     * The default effort is high, and the LinkedHashMap copy keeps the options in the low-to-max
     * order that ThinkingEffortOptions defines, unlike the sorted model map.
     */
    public static final StringPreferenceSchemaWithOptions THINKING_EFFORT_FIELD = new StringPreferenceSchemaWithOptions(
            "assistant-ai", THINKING_EFFORT_KEY, 6, "Thinking effort", "AI Assistant", null, "high",
            EnumSet.noneOf(PreferenceSchemaOption.class),
            "Higher effort lets the model think longer and produce better answers, at the cost of more tokens "
                    + "and latency.",
            getModelCondition(AnthropicPreferences.getAdaptiveThinkingSupportedModels()), PreferenceScope.USER,
            AnthropicSystemPreferences.THINKING_EFFORT_FIELD, new LinkedHashMap<>(ThinkingEffortOptions.OPTIONS));

    /**
     * Passes null for the system-level twin and is open to every product, unlike the API key; the
     * default is DEFAULT_URL.
     */
    public static final StringPreferenceSchema URL_PREFERENCE_FIELD = new StringPreferenceSchema(
            "assistant-ai", URL_KEY, 7, "API URL", "AI Assistant", null, DEFAULT_URL,
            EnumSet.noneOf(PreferenceSchemaOption.class), "Base URL of the Anthropic messages API",
            getPlatformCondition(), PreferenceScope.USER, null, EnumSet.allOf(Product.class), List.of());

    private AnthropicUserPreferences() {
    }

    /**
     * Callers receive the fields in this order; List.of makes the list immutable and would throw
     * on a null field.
     */
    public static Collection<BasePreferenceSchema> getSchema() {
        return List.of(PASSWORD_PREFERENCE_FIELD, MODEL_PREFERENCE_FIELD, CONTEXT_CACHE_PREFERENCE_FIELD,
                SHARE_METADATA_PREFERENCE_FIELD, THINKING_FIELD, THINKING_EFFORT_FIELD, URL_PREFERENCE_FIELD);
    }

    /**
     * Builds a new condition on each call, once per field at class load, comparing the full path
     * of the supported-platforms preference.
     */
    private static ValueCondition getPlatformCondition() {
        return new ValueCondition(
                AssistantAiUserPreferenceContribution.getFullPreferencePath("supported-platforms"),
                ConditionType.EQUALS, AnthropicPreferences.PLATFORM_NAME);
    }

    /** The platform is anthropic and the user's model is one of the given ids. */
    private static PreferenceCondition getModelCondition(final Set<String> models) {
        // Example: for models a and b this builds platform AND (model equals a OR model equals b),
        // matching against the full path of the user-scope model key.
        return new CompositeCondition(ConditionType.AND, List.of(getPlatformCondition(),
                new CompositeCondition(ConditionType.OR, models.stream()
                        .map(model -> (PreferenceCondition) new ValueCondition(
                                AssistantAiUserPreferenceContribution.getFullPreferencePath(MODEL_KEY),
                                ConditionType.EQUALS, model))
                        .toList())));
    }
}
