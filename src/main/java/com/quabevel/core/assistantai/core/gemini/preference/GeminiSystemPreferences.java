/*
 * Defines the system-scoped Gemini fields for API key, model and metadata sharing, each stored
 * under its own gemini.system key. Each field is shown only when the system-level
 * supported-platforms preference equals the Gemini platform id. All three carry the
 * assistant-ai-system-preferences argument that the user-level fields leave null. The key and
 * model schemas are exposed so GeminiUserPreferences can pass them to its own fields, and
 * getSchema hands all three to GeminiPreferences.getSchema.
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
 * Methods and fields for system level Google Gemini preferences
 * creation and handling.
 */
final class GeminiSystemPreferences
{
    /**
     * The system segment keeps these keys apart from the user keys, so both levels can hold values
     * at the same time.
     */
    private static final String API_KEY_KEY = "gemini.system.api-key";
    private static final String MODEL_KEY = "gemini.system.model";
    private static final String SHARE_METADATA_KEY = "gemini.system.share-metadata";

    /**
     * Required by RequiredValueValidator and offered only for the PRO, TEAM and ENTERPRISE
     * products. The subtitle pairs a prompt with the key page address.
     */
    public final static PasswordPreferenceSchema API_KEY_PREFERENCE = new PasswordPreferenceSchema(
            "assistant-ai",
            API_KEY_KEY,
            1,
            GeminiPreferences.API_KEY_LABEL,
            "AI Assistant",
            "assistant-ai-system-preferences",
            null,
            EnumSet.noneOf(PreferenceSchemaOption.class),
            null,
            new UrlSubtitle(List.of(
                    new UrlSubtitleTextComponent("Copy-paste your API key here:"),
                    new UrlSubtitleUrlComponent(GeminiPreferences.API_KEY_URL)
            )),
            getPlatformCondition(),
            PreferenceScope.SYSTEM,
            null,
            Set.of(Product.PRO, Product.TEAM, Product.ENTERPRISE),
            List.of(RequiredValueValidator.VALIDATOR)
    );

    /**
     * Defaults to DEFAULT_MODEL and copies SUPPORTED_MODELS into a TreeMap, so the option list is
     * sorted by id and is a separate map from the shared one.
     */
    public final static StringPreferenceSchemaWithOptions MODEL_PREFERENCE_FIELD = new StringPreferenceSchemaWithOptions(
            "assistant-ai",
            MODEL_KEY,
            2,
            "Model",
            "AI Assistant",
            "assistant-ai-system-preferences",
            GeminiPreferences.DEFAULT_MODEL,
            EnumSet.noneOf(PreferenceSchemaOption.class),
            "AI Assistant has different models and techniques to handle the SQL completion process." +
                    " Choose the one that best suits your needs.",
            getPlatformCondition(),
            PreferenceScope.SYSTEM,
            null,
            new TreeMap<>(GeminiPreferences.SUPPORTED_MODELS)
    );

    /**
     * Defaults to false, so metadata is shared only once this is switched on.
     */
    public final static BooleanPreferenceSchema SHARE_METADATA_PREFERENCE_FIELD = new BooleanPreferenceSchema(
            "assistant-ai",
            SHARE_METADATA_KEY,
            3,
            "Share database metadata with AI Assistant",
            "AI Assistant",
            "assistant-ai-system-preferences",
            false,
            EnumSet.noneOf(PreferenceSchemaOption.class),
            "Provide additional context to improve the accuracy of AI-generated code.",
            getPlatformCondition(),
            PreferenceScope.SYSTEM,
            null
    );

    private GeminiSystemPreferences()
    {
    }

    /**
     * Returns a collection of preference schemas for system level Gemini preferences.
     */
    public static Collection<BasePreferenceSchema> getSchema()
    {
        // Order matches the numbers 1, 2 and 3 given to the schemas above.
        return List.of(
                API_KEY_PREFERENCE,
                MODEL_PREFERENCE_FIELD,
                SHARE_METADATA_PREFERENCE_FIELD
        );
    }

    static PreferenceCondition getPlatformCondition()
    {
        // Builds a fresh condition on each call, so each schema gets its own instance. Its path
        // differs from the user-level one, which reads supported-platforms.
        return new ValueCondition(
                AssistantAiUserPreferenceContribution.getFullPreferencePath("system-supported-platforms"),
                ConditionType.EQUALS,
                GeminiPreferences.PLATFORM_ID
        );
    }
}
