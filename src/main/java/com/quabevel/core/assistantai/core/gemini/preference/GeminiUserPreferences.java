/*
 * Defines the user-scoped Gemini fields, whose keys are the ones GeminiPreferences.fromPreferences
 * reads. Each field mirrors a system field with the same label, number and default, but has user
 * scope and no section argument. Each also passes the matching GeminiSystemPreferences schema as
 * an extra constructor argument. Fields are visible only when the user-level supported-platforms
 * preference equals the Gemini id.
 */
package com.quabevel.core.assistantai.core.gemini.preference;

import com.quabevel.core.assistantai.core.AssistantAiUserPreferenceContribution;
import com.quabevel.pro.common.Product;
import com.quabevel.pro.preference.api.PreferenceCondition;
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
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Methods and fields to handle user level Google Gemini preferences
 * creation and handling.
 */
public final class GeminiUserPreferences
{
    /**
     * These keys are public because fromPreferences builds full paths from them. URL_KEY has no
     * schema among the three here, and fromPreferences falls back to GEMINI_API_URL for it.
     */
    public static final String API_KEY_KEY = "gemini.api-key";
    public static final String MODEL_KEY = "gemini.model";
    public static final String SHARE_METADATA_KEY = "gemini.share-metadata";
    public static final String URL_KEY = "gemini.url";

    /**
     * Private, unlike the other two fields, since nothing outside this class reads its id; it
     * still appears through getSchema. It uses the same validator and product set as the system
     * key.
     */
    private static final PasswordPreferenceSchema API_KEY_PREFERENCE = new PasswordPreferenceSchema(
            "assistant-ai",
            API_KEY_KEY,
            1,
            GeminiPreferences.API_KEY_LABEL,
            "AI Assistant",
            null,
            null,
            EnumSet.noneOf(PreferenceSchemaOption.class),
            null,
            new UrlSubtitle(List.of(
                    new UrlSubtitleTextComponent("Copy-paste your API key here:"),
                    new UrlSubtitleUrlComponent(GeminiPreferences.API_KEY_URL)
            )),
            getPlatformCondition(),
            PreferenceScope.USER,
            GeminiSystemPreferences.API_KEY_PREFERENCE,
            Set.of(Product.PRO, Product.TEAM, Product.ENTERPRISE),
            List.of(RequiredValueValidator.VALIDATOR)
    );

    /**
     * Its id is what platformDescription publishes as the model preference key. A separate TreeMap
     * copy of SUPPORTED_MODELS keeps its options apart from the system field's map.
     */
    public static final StringPreferenceSchemaWithOptions MODEL_PREFERENCE_FIELD = new StringPreferenceSchemaWithOptions(
            "assistant-ai",
            MODEL_KEY,
            2,
            "Model",
            "AI Assistant",
            null,
            GeminiPreferences.DEFAULT_MODEL,
            EnumSet.noneOf(PreferenceSchemaOption.class),
            "AI Assistant has different models and techniques to handle the SQL completion process." +
                    " Choose the one that best suits your needs.",
            getPlatformCondition(),
            PreferenceScope.USER,
            GeminiSystemPreferences.MODEL_PREFERENCE_FIELD,
            new TreeMap<>(GeminiPreferences.SUPPORTED_MODELS)
    );

    /**
     * Its id is published by platformDescription as the metadata-sharing key, and its default is
     * false.
     */
    public static final BooleanPreferenceSchema SHARE_METADATA_PREFERENCE_FIELD = new BooleanPreferenceSchema(
            "assistant-ai",
            SHARE_METADATA_KEY,
            3,
            "Share database metadata with AI Assistant",
            "AI Assistant",
            null,
            false,
            EnumSet.noneOf(PreferenceSchemaOption.class),
            "Provide additional context to improve the accuracy of AI-generated code.",
            getPlatformCondition(),
            PreferenceScope.USER,
            GeminiSystemPreferences.SHARE_METADATA_PREFERENCE_FIELD
    );

    private GeminiUserPreferences()
    {
    }

    /**
     * Returns a collection of preference schemas for user level Gemini preferences.
     */
    public static Collection<BasePreferenceSchema> getSchema()
    {
        // Lists only user-level schemas; GeminiPreferences.getSchema adds the system ones.
        return List.of(
                API_KEY_PREFERENCE,
                MODEL_PREFERENCE_FIELD,
                SHARE_METADATA_PREFERENCE_FIELD
        );
    }

    static PreferenceCondition getPlatformCondition()
    {
        // Built anew on each call. It reads supported-platforms, not the
        // system-supported-platforms path used by the system fields, so each level follows its own
        // platform choice.
        return new ValueCondition(
                AssistantAiUserPreferenceContribution.getFullPreferencePath("supported-platforms"),
                ConditionType.EQUALS,
                GeminiPreferences.PLATFORM_ID
        );
    }
}
