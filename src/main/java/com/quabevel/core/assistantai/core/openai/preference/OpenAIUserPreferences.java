/*
 * Declares the per-user OpenAI settings: API key, model, metadata sharing and API URL. Each is
 * USER-scoped and conditioned on the user platform choice being equal to the OpenAI platform name.
 * The first three fields pass their counterpart from OpenAISystemPreferences into the constructor,
 * which links each to the matching administrator field; the URL field passes null.
 * OpenAIPreferences.fromPreferences looks up the key, model and metadata constants, so renaming
 * one changes what it reads. getSchema puts these four fields first in the combined
 * OpenAIPreferences.getSchema list.
 */
package com.quabevel.core.assistantai.core.openai.preference;

import com.quabevel.core.assistantai.core.AssistantAiUserPreferenceContribution;
import com.quabevel.pro.common.Product;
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
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public final class OpenAIUserPreferences {
    public static final String MODEL_KEY = "open-ai.model";
    public static final String API_KEY_KEY = "open-ai.api-key";
    public static final String SHARE_METADATA = "open-ai.share-metadata";
    public static final String URL_KEY = "open-ai.url";

    /**
     * Offered only to the PRO product, whereas the system key field targets TEAM and ENTERPRISE.
     * Its group is null instead of the system group.
     */
    public static final PasswordPreferenceSchema PASSWORD_PREFERENCE_FIELD = new PasswordPreferenceSchema(
            "assistant-ai",
            API_KEY_KEY,
            1, "API Key",
            "AI Assistant",
            null, null,
            EnumSet.noneOf(PreferenceSchemaOption.class),
            null,
            new UrlSubtitle(List.of(new UrlSubtitleTextComponent("Copy-paste your API key here:"),
                    new UrlSubtitleUrlComponent("https://platform.openai.com/account/api-keys"))),
            getPlatformCondition(), PreferenceScope.USER, OpenAISystemPreferences.PASSWORD_PREFERENCE_FIELD,
            Set.of(Product.PRO),
            List.of()
    );

    /**
     * The default model and the option list come from the same OpenAIPreferences values as the
     * system field, so both forms list the same ids in the same TreeMap order.
     */
    public static final StringPreferenceSchemaWithOptions MODEL_PREFERENCE_FIELD = new StringPreferenceSchemaWithOptions(
            "assistant-ai",
            MODEL_KEY,
            2,
            "Model",
            "AI Assistant",
            null,
            OpenAIPreferences.DEFAULT_MODEL, EnumSet.noneOf(PreferenceSchemaOption.class),
            "AI Assistant has different models and techniques to handle the SQL completion process. "
                    + "Choose the one that best suits your needs.",
            getPlatformCondition(), PreferenceScope.USER, OpenAISystemPreferences.MODEL_PREFERENCE_FIELD,
            new TreeMap<>(OpenAIPreferences.SUPPORTED_MODELS)
    );

    /**
     * Defaults to false like its system counterpart; fromPreferences reads this key into
     * isMetadataShared.
     */
    public static final BooleanPreferenceSchema SHARE_METADATA_PREFERENCE_FIELD = new BooleanPreferenceSchema(
            "assistant-ai",
            SHARE_METADATA,
            3,
            "Share database metadata with AI Assistant",
            "AI Assistant",
            null,
            false,
            EnumSet.noneOf(PreferenceSchemaOption.class),
            "Provide additional context to improve the accuracy of AI-generated code. "
                    + "API usage is excluded from training models and falls under OpenAI's enterprise privacy commitment.",
            getPlatformCondition(),
            PreferenceScope.USER,
            OpenAISystemPreferences.SHARE_METADATA_PREFERENCE_FIELD
    );

    /**
     * The API base URL that OpenAIPreferences reads; a run points it at a local server.
     */
    public static final StringPreferenceSchema URL_PREFERENCE_FIELD = new StringPreferenceSchema(
            "assistant-ai", URL_KEY, 4, "API URL", "AI Assistant", null, OpenAIPreferences.BASE_URL,
            EnumSet.noneOf(PreferenceSchemaOption.class), "Base URL of the OpenAI-compatible API",
            getPlatformCondition(), PreferenceScope.USER, null, EnumSet.allOf(Product.class), List.of());

    /**
     * The private constructor leaves this class as a holder of constants and static helpers only.
     */
    private OpenAIUserPreferences() {
    }

    /**
     * Builds a new condition on each call, so each of the four fields gets its own instance. The
     * condition tests the full path of "supported-platforms" for equality with "open-ai".
     */
    private static ValueCondition getPlatformCondition() {
        return new ValueCondition(
                AssistantAiUserPreferenceContribution.getFullPreferencePath("supported-platforms"),
                ConditionType.EQUALS,
                OpenAIPreferences.PLATFORM_NAME);
    }

    /**
     * Returned in the same order as the order values 1 to 4.
     */
    public static Collection<BasePreferenceSchema> getSchema() {
        // The URL field comes last and is the only one offered to every product, through
        // EnumSet.allOf.
        return List.of(PASSWORD_PREFERENCE_FIELD, MODEL_PREFERENCE_FIELD, SHARE_METADATA_PREFERENCE_FIELD,
                URL_PREFERENCE_FIELD);
    }
}
