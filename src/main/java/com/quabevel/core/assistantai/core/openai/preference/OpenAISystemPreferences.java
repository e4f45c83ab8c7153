/*
 * Declares the administrator-level OpenAI settings: API key, model and a metadata-sharing switch.
 * Each field is conditioned on the system platform choice being equal to the OpenAI platform name.
 * Each is a SYSTEM-scoped field in the "assistant-ai-system-preferences" group with order values 1
 * to 3. getSchema returns them in that order, and OpenAIPreferences.getSchema places them after
 * the user fields. The user-level schemas in OpenAIUserPreferences pass these constants as a
 * constructor argument, so reading those fields first initializes this class.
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
import com.quabevel.pro.preference.api.schemas.StringPreferenceSchemaWithOptions;
import com.quabevel.pro.preference.api.subtitles.UrlSubtitle;
import com.quabevel.pro.preference.api.subtitles.UrlSubtitleTextComponent;
import com.quabevel.pro.preference.api.subtitles.UrlSubtitleUrlComponent;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

final class OpenAISystemPreferences {
    /**
     * These keys stay private and differ from the user keys by the "system" segment, so a system
     * field and a user field never share a key.
     */
    private static final String MODEL_KEY = "open-ai.system.model";
    private static final String API_KEY_KEY = "open-ai.system.api-key";
    private static final String SHARE_METADATA = "open-ai.system.share-metadata";

    /**
     * Limited to the TEAM and ENTERPRISE products; the subtitle links to the same API key page as
     * the user field.
     */
    public static final PasswordPreferenceSchema PASSWORD_PREFERENCE_FIELD =
            new PasswordPreferenceSchema(
                    "assistant-ai",
                    API_KEY_KEY,
                    1, "API Key",
                    "AI Assistant",
                    "assistant-ai-system-preferences",
                    null, EnumSet.noneOf(PreferenceSchemaOption.class),
                    null,
                    new UrlSubtitle(List.of(new UrlSubtitleTextComponent("Copy-paste your API key here:"),
                            new UrlSubtitleUrlComponent("https://platform.openai.com/account/api-keys"))),
                    getPlatformCondition(), PreferenceScope.SYSTEM, null,
                    Set.of(Product.TEAM, Product.ENTERPRISE),
                    List.of()
            );

    /**
     * Defaults to OpenAIPreferences.DEFAULT_MODEL, which is one of the table ids. Reading
     * SUPPORTED_MODELS initializes OpenAIPreferences first, and its static fields do not refer
     * back to this class, so the TreeMap copy sees the full table. The copy is sorted by id:
     * "gpt-6-astra" comes before "gpt-6.1-sol" because '-' sorts below '.'.
     */
    public static final StringPreferenceSchemaWithOptions MODEL_PREFERENCE_FIELD =
            new StringPreferenceSchemaWithOptions(
                    "assistant-ai",
                    MODEL_KEY,
                    2,
                    "Model",
                    "AI Assistant",
                    "assistant-ai-system-preferences",
                    OpenAIPreferences.DEFAULT_MODEL, EnumSet.noneOf(PreferenceSchemaOption.class),
                    "AI Assistant has different models and techniques to handle the SQL completion process."
                            + " Choose the one that best suits your needs.",
                    getPlatformCondition(), PreferenceScope.SYSTEM, null,
                    new TreeMap<>(OpenAIPreferences.SUPPORTED_MODELS)
            );

    /**
     * Defaults to false. Unlike the key and model fields, it is built without a product set.
     */
    public static final BooleanPreferenceSchema SHARE_METADATA_PREFERENCE_FIELD = new BooleanPreferenceSchema(
            "assistant-ai",
            SHARE_METADATA,
            3,
            "Share database metadata with AI Assistant",
            "AI Assistant",
            "assistant-ai-system-preferences",
            false,
            EnumSet.noneOf(PreferenceSchemaOption.class),
            "Provide additional context to improve the accuracy of AI-generated code. "
                    + "API usage is excluded from training models and falls under OpenAI's enterprise privacy commitment.",
            getPlatformCondition(),
            PreferenceScope.SYSTEM,
            null
    );

    /**
     * The private constructor leaves this class as a holder of constants and static helpers only.
     */
    private OpenAISystemPreferences() {
    }

    /**
     * The list order matches the order values 1, 2 and 3 given to the fields.
     */
    public static Collection<BasePreferenceSchema> getSchema() {
        return List.of(PASSWORD_PREFERENCE_FIELD, MODEL_PREFERENCE_FIELD, SHARE_METADATA_PREFERENCE_FIELD);
    }

    /**
     * Builds a new condition on each call, and each field gets its own instance. The condition
     * tests the full path of "system-supported-platforms" for equality with "open-ai", whereas the
     * user fields test "supported-platforms".
     */
    private static ValueCondition getPlatformCondition() {
        return new ValueCondition(AssistantAiUserPreferenceContribution.getFullPreferencePath("system-supported-platforms"),
                ConditionType.EQUALS, OpenAIPreferences.PLATFORM_NAME);
    }
}
