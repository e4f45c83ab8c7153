package com.quabevel.core.assistantai.core;

import com.quabevel.core.assistantai.core.model.PlatformAdministrationLevel;
import com.quabevel.core.assistantai.core.model.PlatformDescription;
import com.quabevel.pro.common.Product;
import com.quabevel.pro.preference.api.PreferenceContribution;
import com.quabevel.pro.preference.api.conditions.CompositeCondition;
import com.quabevel.pro.preference.api.conditions.ConditionType;
import com.quabevel.pro.preference.api.conditions.ValueCondition;
import com.quabevel.pro.preference.api.enums.PreferenceSchemaOption;
import com.quabevel.pro.preference.api.enums.PreferenceScope;
import com.quabevel.pro.preference.api.schemas.BasePreferenceSchema;
import com.quabevel.pro.preference.api.schemas.BooleanPreferenceSchema;
import com.quabevel.pro.preference.api.schemas.StringPreferenceSchemaWithOptions;
import com.quabevel.pro.preference.api.schemas.TextPreferenceSchema;
import com.quabevel.pro.preference.core.service.value.validation.RequiredValueValidator;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Represents a contribution of user preferences for AI Assistant.
 * Responsible for defining and providing preference schemas related to AI
 * Assistant.
 */
public class AssistantAiUserPreferenceContribution implements PreferenceContribution {

    /**
     * Prefix used for all AI Assistant preferences.
     */
    public static final String PREFIX = "assistant-ai";

    /**
     * Key for the supported platforms preference.
     */
    public static final String SUPPORTED_PLATFORMS = "supported-platforms";

    /**
     * Group name for AI Assistant preferences.
     */
    public static final String GROUP = "AI Assistant";

    /**
     * Default value for the supported platforms preference.
     */
    public static final String DEFAULT_PLATFORM_ID = "none";

    /**
     * Key for the custom prompting enabled preference.
     */
    public static final String CUSTOM_PROMPTING_ENABLED = "custom-prompting-enabled";
    /**
     * Key for the custom prompt preference.
     */
    public static final String CUSTOM_PROMPT = "custom-prompt";
    /**
     * Key for the RAG enabled preference.
     */
    public static final String RAG_ENABLED = "rag-enabled";
    /**
     * Key for the run DQL automatically preference.
     */
    public static final String RUN_DQL_AUTOMATICALLY = "run-dql-automatically";
    /**
     * Key for the subgroup prompting.
     */
    public static final String PROMPT_SUBGROUP = "prompting";
    /**
     * Format of a full preference path: the prefix, a dot, then the key. The conditions below use
     * it to refer to the provider preference.
     */
    public static final String PREFERENCE_FORMAT_STRING = "%s.%s";
    /**
     * Placeholder platform field representing "None".
     */
    private static final PlatformDescription NONE_PLATFORM_FIELD = new PlatformDescription(DEFAULT_PLATFORM_ID,
            List.of(PlatformAdministrationLevel.USER), "None", null, null, null);

    /**
     * Shown only while the provider is not "none". Defaults to on, and is offered only for the
     * TEAM and ENTERPRISE products.
     */
    public static final BasePreferenceSchema<Boolean> RAG_PREFERENCE = new BooleanPreferenceSchema(PREFIX, RAG_ENABLED,
            0x8, "Use retrieval-augmented generation (RAG)", GROUP, null,
            true, EnumSet.of(PreferenceSchemaOption.NON_OVERRIDABLE_IN_TAB),
            "Enable retrieval-augmented generation (RAG) to improve the quality of AI Assistant responses",
            new CompositeCondition(ConditionType.NOT, List.of(new ValueCondition(
                    getFullPreferencePath(SUPPORTED_PLATFORMS),
                    ConditionType.EQUALS, DEFAULT_PLATFORM_ID))), PreferenceScope.USER, null)
            .withProducts(Set.of(Product.TEAM, Product.ENTERPRISE));

    /**
     * Defaults to off, so every query needs confirmation until the user turns it on. Uses the same
     * not-"none" condition as RAG, but has no product restriction.
     */
    public static final BasePreferenceSchema<Boolean> RUN_DQL_AUTOMATICALLY_PREFERENCE = new BooleanPreferenceSchema(
            PREFIX, RUN_DQL_AUTOMATICALLY, 0xb, "Allow AI Assistant to run DQL automatically", GROUP, null, false,
            EnumSet.of(PreferenceSchemaOption.NON_OVERRIDABLE_IN_TAB), "When on, the AI Assistant runs read-only (DQL)"
            + " queries automatically and asks you to confirm only queries that modify the database. When off, it asks"
            + " you to confirm every query before running it.",
            new CompositeCondition(ConditionType.NOT, List.of(new ValueCondition(
                    getFullPreferencePath(SUPPORTED_PLATFORMS),
                    ConditionType.EQUALS, DEFAULT_PLATFORM_ID))), PreferenceScope.USER, null);

    /**
     * Toggle for the prompting subgroup. The prompt text below is shown only while this is on.
     */
    public static final BooleanPreferenceSchema CUSTOM_PROMPTING_ENABLED_PREFERENCE =
            new BooleanPreferenceSchema(
                    PREFIX, CUSTOM_PROMPTING_ENABLED, 0x9, "Use Custom Prompt", GROUP, PROMPT_SUBGROUP, false,
                    EnumSet.of(PreferenceSchemaOption.NON_OVERRIDABLE_IN_TAB), "", new CompositeCondition(
                    ConditionType.NOT, List.of(new ValueCondition(getFullPreferencePath(SUPPORTED_PLATFORMS),
                    ConditionType.EQUALS, DEFAULT_PLATFORM_ID))), PreferenceScope.USER, null);
    /**
     * Shown only when custom prompting equals "true" (compared as a string) and a provider other
     * than "none" is chosen. The prompt defaults to an empty string.
     */
    public static final TextPreferenceSchema CUSTOM_PROMPT_PREFERENCE =
            new TextPreferenceSchema(
                    PREFIX, CUSTOM_PROMPT, 0xa, "Prompt", GROUP, PROMPT_SUBGROUP, "",
                    null, "Enter your prompt here",
                    EnumSet.of(PreferenceSchemaOption.NON_OVERRIDABLE_IN_TAB),
                    "Create a custom prompt to get personalized responses from AI Assistant",
                    new CompositeCondition(ConditionType.AND, List.of(
                            new ValueCondition(getFullPreferencePath(CUSTOM_PROMPTING_ENABLED), ConditionType.EQUALS,
                                    "true"), new CompositeCondition(ConditionType.NOT, List.of(new ValueCondition(
                                            getFullPreferencePath(SUPPORTED_PLATFORMS),
                                    ConditionType.EQUALS, DEFAULT_PLATFORM_ID))))),
                    PreferenceScope.USER, null, RequiredValueValidator.VALIDATOR);
    /**
     * Holds only services whose platform supports USER administration. Both the provider options
     * and the contributed service schemas come from this set.
     */
    private final Set<PublicAiService> publicAiServices;
    private final StringPreferenceSchemaWithOptions supportedPlatforms;

    /**
     * Creates a new instance of AssistantAiUserPreferenceContribution.
     * @param publicAiServices The set of publicly available AI services; only those supporting
     * user-level preferences are kept.
     */
    @Inject
    public AssistantAiUserPreferenceContribution(final Set<PublicAiService> publicAiServices) {
        // Set.copyOf throws NullPointerException for a null set or a null element. Services that
        // cannot be set per user are dropped here, so they never appear as a provider option.
        this.publicAiServices =
        Set.copyOf(publicAiServices).stream()
        .filter(service -> service.platformDescription().supportedPreferenceType().
        contains(PlatformAdministrationLevel.USER)).collect(Collectors.toSet());
        // Must run after publicAiServices is assigned, because getPlatforms reads that field to
        // build the options.
        this.supportedPlatforms = getSupportedPlatforms();
    }

    /**
     * Returns the set of roles for which the preference is visible.
     *
     * @return The set of visible roles.
     */
    @Override
    public Set<UserRoleRepresentation> visibleForRoles() {
        // Every role sees these preferences.
        return EnumSet.allOf(UserRoleRepresentation.class);
    }

    /**
     * Contributes the preference schemas related to AI Assistant.
     *
     * @return The collection of preference schemas related to AI Assistant.
     */
    @Override
    public Collection<BasePreferenceSchema> contribute() {
        // Fixed schemas come first, then each service's own schemas. Only USER-scope schemas pass
        // the filter, so SYSTEM-scope service schemas are not contributed here. The system schema
        // nested inside supportedPlatforms is not contributed either.
        return Stream.concat(
                        Stream.<BasePreferenceSchema>of(supportedPlatforms,
                            RAG_PREFERENCE,
                            RUN_DQL_AUTOMATICALLY_PREFERENCE,
                            CUSTOM_PROMPTING_ENABLED_PREFERENCE,
                            CUSTOM_PROMPT_PREFERENCE),
                        publicAiServices.stream().flatMap(schema -> schema.preferencesSchema().stream()))
                .filter(schema -> schema.getScope().equals(PreferenceScope.USER))
                .toList();
    }

    /**
     * Returns the full preference path for the given key.
     *
     * @param key The key of the preference.
     * @return The full preference path.
     */
    public static String getFullPreferencePath(String key) {
        // For example, "supported-platforms" gives "assistant-ai.supported-platforms".
        return String.format(PREFERENCE_FORMAT_STRING, PREFIX, key);
    }

    /**
     * Returns the schema for the supported platforms preference at a user level.
     *
     * @return The schema for the supported platforms preference.
     */
    private StringPreferenceSchemaWithOptions getSupportedPlatforms() {
        // User-level provider choice, defaulting to "none". While it is "none", the conditions
        // above hide every other AI Assistant preference. It carries the system-level schema and
        // the same option map.
        return new StringPreferenceSchemaWithOptions(
            PREFIX,
            SUPPORTED_PLATFORMS,
            0,
            "Provider",
            GROUP,
            null,
            DEFAULT_PLATFORM_ID,
            EnumSet.of(PreferenceSchemaOption.NON_OVERRIDABLE_IN_TAB),
            "",
            null,
            PreferenceScope.USER,
            getSystemSupportedPlatforms(),
            getPlatforms()
        );
    }

    /**
     * Returns the schema for the supported platforms preference at a system level.
     *
     * @return The schema for the supported platforms preference.
     */
    public StringPreferenceSchemaWithOptions getSystemSupportedPlatforms() {
        // Builds a new SYSTEM-scope schema on each call. It uses its own key
        // "system-supported-platforms" and has no default value.
        return new StringPreferenceSchemaWithOptions(
            PREFIX,
            "system-supported-platforms",
            0,
            "Provider",
            GROUP,
            "assistant-ai-system-preferences",
            null,
            EnumSet.of(PreferenceSchemaOption.NON_OVERRIDABLE_IN_TAB),
            "",
            null,
            PreferenceScope.SYSTEM,
            null,
            getPlatforms()
        );
    }

    /**
     * Returns the map of supported platforms.
     *
     * @return The map of supported platforms.
     */
    private Map<String, String> getPlatforms() {
        // Keys are platform ids and values are their labels. On a duplicate id the first entry
        // wins, so no service can relabel "none". Among services, the winner depends on the set's
        // iteration order. A null label makes the collector throw NullPointerException.
        return Stream.concat(
            // 'none' comes first; LinkedHashMap keeps the insertion order
            Stream.of(NONE_PLATFORM_FIELD),
            publicAiServices.stream().map(PublicAiService::platformDescription))
            .collect(
            Collectors.toMap(
                    PlatformDescription::id,
                    PlatformDescription::label,
                    (oldValue, newValue) -> oldValue,
                    LinkedHashMap::new
            )
    );
    }
}
