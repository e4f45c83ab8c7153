/*
 * Holds one user's Azure OpenAI settings and describes them to the preference system. The static
 * schemas declare five user-scoped entries, numbered 1 to 5 in display order, and each is shown
 * only while the supported-platforms preference equals this platform's id. getSchema hands out
 * those schemas, and fromPreferences reads the stored values back through the same keys into a
 * record. platformDescription tells the assistant how the platform appears and which preferences
 * hold its deployment and the metadata switch.
 */
package com.quabevel.core.assistantai.core.azure;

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
import com.quabevel.pro.preference.api.schemas.PasswordPreferenceSchema;
import com.quabevel.pro.preference.api.schemas.StringPreferenceSchema;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import static com.quabevel.core.assistantai.core.AssistantAiUserPreferenceContribution.getFullPreferencePath;

/** Settings of an Azure OpenAI deployment: the resource endpoint, its key, the deployment and the API version. */
public record AzureOpenAIPreferences(String url,
                                     String apiKey,
                                     String deployment,
                                     String apiVersion,
                                     boolean isMetadataShared,
                                     RagConfig ragConfig) implements AssistantAiPreferences {

    /**
     * platformCondition compares the supported-platforms preference with this same constant, so
     * canHandle and the visibility of every entry rely on one string.
     */
    public static final String PLATFORM_NAME = "azure-open-ai";
    public static final String PLATFORM_LABEL = "Azure OpenAI";
    public static final String API_KEY_LABEL = "API Key";
    public static final String API_KEY_URL = "https://portal.azure.com";
    /**
     * This value is the default shown in the schema and also the fallback fromPreferences uses
     * when nothing is stored, so the two always agree.
     */
    public static final String DEFAULT_API_VERSION = "2024-10-21";
    /**
     * These keys are relative: fromPreferences expands them with getFullPreferencePath, while the
     * schemas receive them unchanged under the assistant-ai owner.
     */
    private static final String URL_KEY = "azure-open-ai.url";
    private static final String API_KEY_KEY = "azure-open-ai.api-key";
    private static final String DEPLOYMENT_KEY = "azure-open-ai.deployment";
    private static final String API_VERSION_KEY = "azure-open-ai.api-version";
    private static final String SHARE_METADATA_KEY = "azure-open-ai.share-metadata";
    private static final String GROUP = "AI Assistant";

    private static final StringPreferenceSchema URL_PREFERENCE = new StringPreferenceSchema("assistant-ai", URL_KEY, 1,
            "Endpoint", GROUP, null, null, EnumSet.noneOf(PreferenceSchemaOption.class),
            "The endpoint of your Azure OpenAI resource, for example https://my-resource.openai.azure.com.",
            platformCondition(), PreferenceScope.USER, null, Set.of(Product.values()), List.of());
    /**
     * A password-typed entry. fromPreferences reads it through getSecret, which also receives the
     * platform label, the key label and the key page address.
     */
    private static final PasswordPreferenceSchema API_KEY_PREFERENCE = new PasswordPreferenceSchema("assistant-ai",
            API_KEY_KEY, 2, API_KEY_LABEL, GROUP, null, null, EnumSet.noneOf(PreferenceSchemaOption.class), null, null,
            platformCondition(), PreferenceScope.USER, null, Set.of(Product.values()), List.of());
    /**
     * Public because platformDescription publishes its id as the platform's model preference key;
     * it is read through getModel with the platform label rather than as a plain string.
     */
    public static final StringPreferenceSchema DEPLOYMENT_PREFERENCE = new StringPreferenceSchema("assistant-ai",
            DEPLOYMENT_KEY, 3, "Deployment", GROUP, null, null, EnumSet.noneOf(PreferenceSchemaOption.class),
            "The name of the model deployment to use.", platformCondition(), PreferenceScope.USER, null,
            Set.of(Product.values()), List.of());
    /**
     * The only entry with a default value, and it is the same constant fromPreferences falls back
     * to.
     */
    private static final StringPreferenceSchema API_VERSION_PREFERENCE = new StringPreferenceSchema("assistant-ai",
            API_VERSION_KEY, 4, "API Version", GROUP, null, DEFAULT_API_VERSION,
            EnumSet.noneOf(PreferenceSchemaOption.class), null, platformCondition(), PreferenceScope.USER, null,
            Set.of(Product.values()), List.of());
    /**
     * Off by default both here and in fromPreferences; its id becomes the metadata-sharing key in
     * the platform description.
     */
    public static final BooleanPreferenceSchema SHARE_METADATA_PREFERENCE = new BooleanPreferenceSchema("assistant-ai",
            SHARE_METADATA_KEY, 5, "Share database metadata with AI Assistant", GROUP, null, false,
            EnumSet.noneOf(PreferenceSchemaOption.class),
            "Provide additional context to improve the accuracy of AI-generated code.", platformCondition(),
            PreferenceScope.USER, null);

    /**
     * The list order matches the display numbers 1 to 5, and the list cannot be modified.
     */
    public static Collection<BasePreferenceSchema> getSchema() {
        return List.of(URL_PREFERENCE, API_KEY_PREFERENCE, DEPLOYMENT_PREFERENCE, API_VERSION_PREFERENCE,
                SHARE_METADATA_PREFERENCE);
    }

    /**
     * Reads each value by its full preference path. The RAG settings are always the documentation
     * config, because none of these preferences controls them.
     */
    public static AzureOpenAIPreferences fromPreferences(final AssistantAiPreferenceService preferences) {
        return new AzureOpenAIPreferences(
                preferences.getStringValue(getFullPreferencePath(URL_KEY)),
                preferences.getSecret(getFullPreferencePath(API_KEY_KEY), PLATFORM_LABEL, API_KEY_LABEL, API_KEY_URL),
                preferences.getModel(getFullPreferencePath(DEPLOYMENT_KEY), PLATFORM_LABEL),
                preferences.getStringValue(getFullPreferencePath(API_VERSION_KEY), DEFAULT_API_VERSION),
                preferences.getBooleanValue(getFullPreferencePath(SHARE_METADATA_KEY), false),
                RagConfig.documentation());
    }

    /**
     * Only users administer this platform. The greeting is a system message whose second argument
     * is null, and the platform's line separator splits it over two lines.
     */
    public static PlatformDescription platformDescription() {
        return new PlatformDescription(
                PLATFORM_NAME,
                List.of(PlatformAdministrationLevel.USER),
                PLATFORM_LABEL,
                ChatMessage.newSystemMessage("Hi, how can I help you today? " + System.lineSeparator()
                        + "Enter your request in the space below, and I will do my best to assist you.", null),
                "/assets/azure/openai.svg",
                new PlatformPreferenceKeys(DEPLOYMENT_PREFERENCE.getId(), SHARE_METADATA_PREFERENCE.getId()));
    }

    /**
     * Each schema gets its own condition, comparing the full supported-platforms path with this
     * platform's id.
     */
    private static ValueCondition platformCondition() {
        return new ValueCondition(getFullPreferencePath("supported-platforms"), ConditionType.EQUALS, PLATFORM_NAME);
    }

    /**
     * The settings are identified by the deployment name, the same value the client reports as its
     * model name.
     */
    @Override
    public String identifier() {
        return deployment;
    }
}
