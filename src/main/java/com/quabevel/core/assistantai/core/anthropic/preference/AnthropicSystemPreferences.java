/*
 * Declares the system-scope preference schemas for the assistant's provider settings: API key,
 * model, metadata sharing, prompt cache, thinking toggle and thinking effort. Each schema is a
 * static constant built once when the class is initialized. Every schema is gated by a condition
 * requiring the supported-platform preference to equal AnthropicPreferences.PLATFORM_NAME. The
 * cache, thinking and effort schemas also require the selected model to be in a model set fetched
 * from AnthropicPreferences, so those sets are read once, at class initialization. getSchema hands
 * all six schemas out as one list.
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
import com.quabevel.pro.preference.api.schemas.StringPreferenceSchemaWithOptions;
import com.quabevel.pro.preference.api.subtitles.UrlSubtitle;
import com.quabevel.pro.preference.api.subtitles.UrlSubtitleTextComponent;
import com.quabevel.pro.preference.api.subtitles.UrlSubtitleUrlComponent;
import com.quabevel.pro.preference.core.service.value.validation.RequiredValueValidator;

import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Package-private, so only code in this package can reach these constants and getSchema.
 */
final class AnthropicSystemPreferences {
    // system settings
    private static final String MODEL_KEY = "claude.system.model";
    /**
     * Keys are relative names; the conditions below turn MODEL_KEY into a full path with
     * getFullPreferencePath, so the model schema's key and the path the conditions compare against
     * move together if MODEL_KEY changes. API_KEY_KEY is public so other code can look the key up.
     */
    public static final String API_KEY_KEY = "claude.system.api-key";
    private static final String SHARE_METADATA = "claude.system.share-metadata";
    private static final String CONTEXT_CACHE_KEY = "claude.system.context-cache";
    private static final String THINKING_KEY = "claude.system.thinking";
    private static final String THINKING_EFFORT_KEY = "claude.system.thinking-effort";

    /**
     * The only schema here with a validator list (RequiredValueValidator) and a product
     * restriction (TEAM and ENTERPRISE). It has no default value, and its subtitle pairs
     * instruction text with a link built from API_KEY_URL.
     */
    public static final PasswordPreferenceSchema PASSWORD_PREFERENCE_FIELD = new PasswordPreferenceSchema(
            "assistant-ai",
            API_KEY_KEY,
            1,
            AnthropicPreferences.API_KEY_LABEL,
            "AI Assistant",
            "assistant-ai-system-preferences",
            null,
            EnumSet.noneOf(PreferenceSchemaOption.class),
            null,
            new UrlSubtitle(List.of(
                    new UrlSubtitleTextComponent("Copy-paste your API key here:"),
                    new UrlSubtitleUrlComponent(AnthropicPreferences.API_KEY_URL))
            ),
            getPlatformCondition(),
            PreferenceScope.SYSTEM,
            null,
            Set.of(Product.TEAM, Product.ENTERPRISE),
            List.of(RequiredValueValidator.VALIDATOR)
    );

    /**
     * Defaults to DEFAULT_MODEL. The supported-models map is copied into a TreeMap, so options
     * iterate sorted by key whatever the source map's order; a null key would make that copy throw
     * during class initialization. The model ids stored under this key are what the cache,
     * thinking and effort conditions compare against.
     */
    public static final StringPreferenceSchemaWithOptions MODEL_PREFERENCE_FIELD =
            new StringPreferenceSchemaWithOptions(
                    "assistant-ai",
                    MODEL_KEY,
                    2,
                    "Model",
                    "AI Assistant",
                    "assistant-ai-system-preferences",
                    AnthropicPreferences.DEFAULT_MODEL,
                    EnumSet.noneOf(PreferenceSchemaOption.class),
                    "AI Assistant has different models and techniques to handle the SQL completion process. Choose the one that best suits your needs.",
                    getPlatformCondition(),
                    PreferenceScope.SYSTEM,
                    null,
                    new TreeMap<>(AnthropicPreferences.getSupportedModelsMap())
            );

    /**
     * Off by default and gated only by the platform condition, so unlike the cache and thinking
     * fields it stays visible whatever model is selected.
     */
    public static final BooleanPreferenceSchema SHARE_METADATA_PREFERENCE_FIELD = new BooleanPreferenceSchema(
            "assistant-ai",
            SHARE_METADATA,
            4,
            "Share database metadata with AI Assistant",
            "AI Assistant",
            "assistant-ai-system-preferences",
            false,
            EnumSet.noneOf(PreferenceSchemaOption.class),
            "Provide additional context to improve the accuracy of AI-generated code. API usage is excluded from " +
                    "training models and falls under Antropics's enterprise privacy commitment.",
            getPlatformCondition(),
            PreferenceScope.SYSTEM,
            null
    );

    /**
     * Off by default; getThinkingCondition shows it only when the selected model is in the
     * legacy-thinking set.
     */
    public static final BooleanPreferenceSchema THINKING_FIELD = new BooleanPreferenceSchema(
            "assistant-ai",
            THINKING_KEY,
            5,
            "Enable extended thinking",
            "AI Assistant",
            "assistant-ai-system-preferences",
            false,
            EnumSet.noneOf(PreferenceSchemaOption.class),
            "Allow model to use a number of tokens to perform thinking process before providing the answer, " +
                    "increasing answer quality.",
            getThinkingCondition(),
            PreferenceScope.SYSTEM,
            null
    );

    /**
     * Thinking effort shown for models using adaptive thinking.
     * Condition: model is in the adaptive-thinking-supported set (see
     * {@link AnthropicPreferences#getAdaptiveThinkingSupportedModels()}).
     */
    public static final StringPreferenceSchemaWithOptions THINKING_EFFORT_FIELD =
            new StringPreferenceSchemaWithOptions(
                    "assistant-ai",
                    THINKING_EFFORT_KEY,
                    6,
                    "Thinking effort",
                    "AI Assistant",
                    "assistant-ai-system-preferences",
                    "high",
                    EnumSet.noneOf(PreferenceSchemaOption.class),
                    "Higher effort lets the model think longer and produce better answers, at the cost of " +
                            "more tokens and latency. \"max\" and \"xhigh\" are supported only on Opus-tier models.",
                    getAdaptiveThinkingCondition(),
                    PreferenceScope.SYSTEM,
                    null,
                    new LinkedHashMap<>(ThinkingEffortOptions.OPTIONS)
            );

    /**
     * Declared last, but its order argument 3 places it between the model (2) and metadata sharing
     * (4); getCacheCondition hides it for models outside the cache-supported set.
     */
    public static final BooleanPreferenceSchema CONTEXT_CACHE_PREFERENCE_FIELD = new BooleanPreferenceSchema(
            "assistant-ai",
            CONTEXT_CACHE_KEY,
            3,
            "Enable Context Cache",
            "AI Assistant",
            "assistant-ai-system-preferences",
            false,
            EnumSet.noneOf(PreferenceSchemaOption.class),
            "Prompt caching retains context to enhance response speed and optimize token consumption.",
            getCacheCondition(),
            PreferenceScope.SYSTEM,
            null
    );

    /**
     * Private constructor; the class is used only through its static members.
     */
    private AnthropicSystemPreferences() {

    }

    /**
     * Returns an unmodifiable List.of. The list order is not the order-argument order: metadata
     * sharing (4) comes before the context cache (3). A new schema must be added here as well, or
     * callers of getSchema never receive it.
     */
    public static Collection<BasePreferenceSchema> getSchema() {
        return List.of(
                PASSWORD_PREFERENCE_FIELD,
                MODEL_PREFERENCE_FIELD,
                SHARE_METADATA_PREFERENCE_FIELD,
                CONTEXT_CACHE_PREFERENCE_FIELD,
                THINKING_FIELD,
                THINKING_EFFORT_FIELD
        );
    }

    private static ValueCondition getPlatformCondition() {
        // A fresh condition is built on each call, so each schema holds its own instance. When the
        // supported-platform preference holds any value other than PLATFORM_NAME, all six schemas
        // are hidden.
        return new ValueCondition(
                AssistantAiUserPreferenceContribution.getFullPreferencePath("system-supported-platforms"),
                ConditionType.EQUALS,
                AnthropicPreferences.PLATFORM_NAME);
    }

    /**
     * Show this block only when the current model supports prompt caching (i.e. it's included in
     * the set returned by {@link AnthropicPreferences#getCacheSupportedModels()}).
     */
    private static PreferenceCondition getCacheCondition() {
        // Worked case: if getCacheSupportedModels returns "m1" and "m2", the result is platform
        // equals PLATFORM_NAME AND (model equals "m1" OR model equals "m2"). Each id is matched
        // with EQUALS against the full MODEL_KEY path, so it must match the stored model value
        // exactly.
        return new CompositeCondition(ConditionType.AND, List.of(
                getPlatformCondition(),
                new CompositeCondition(ConditionType.OR,
                        AnthropicPreferences.getCacheSupportedModels().stream()
                                .map(model ->
                                        new ValueCondition(
                                                AssistantAiUserPreferenceContribution.getFullPreferencePath(MODEL_KEY),
                                                ConditionType.EQUALS,
                                                model))
                                .collect(Collectors.toList()))
        ));
    }

    /**
     * Show the thinking toggle only for models using the legacy thinking form —
     * i.e. thinking-supported but NOT adaptive-thinking-supported.
     */
    private static PreferenceCondition getThinkingCondition() {
        // Same shape as the cache condition, but built from getLegacyThinkingSupportedModels. If a
        // model id were in both the legacy and adaptive sets, both the toggle and the effort
        // dropdown would show for it.
        return new CompositeCondition(ConditionType.AND, List.of(
                getPlatformCondition(),
                new CompositeCondition(ConditionType.OR,
                        AnthropicPreferences.getLegacyThinkingSupportedModels().stream()
                                .map(model ->
                                        new ValueCondition(
                                                AssistantAiUserPreferenceContribution.getFullPreferencePath(MODEL_KEY),
                                                ConditionType.EQUALS,
                                                model))
                                .collect(Collectors.toList()))
        ));
    }

    /**
     * Show the effort dropdown only for models using adaptive thinking.
     */
    private static PreferenceCondition getAdaptiveThinkingCondition() {
        // Same shape again, built from getAdaptiveThinkingSupportedModels. Whether a user sees
        // THINKING_FIELD or THINKING_EFFORT_FIELD therefore depends only on which of these sets
        // holds the selected model id.
        return new CompositeCondition(ConditionType.AND, List.of(
                getPlatformCondition(),
                new CompositeCondition(ConditionType.OR,
                        AnthropicPreferences.getAdaptiveThinkingSupportedModels().stream()
                                .map(model ->
                                        new ValueCondition(
                                                AssistantAiUserPreferenceContribution.getFullPreferencePath(MODEL_KEY),
                                                ConditionType.EQUALS,
                                                model))
                                .collect(Collectors.toList()))
        ));
    }
}
