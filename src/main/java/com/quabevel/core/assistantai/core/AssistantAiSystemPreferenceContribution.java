/*
 * Contributes the preference schemas that only admins see. These are a provider choice over every
 * admin-configurable platform, followed by the SYSTEM-scope schemas those platforms declare. The
 * constructor keeps only the services whose description allows ADMIN administration, and both
 * contribute and platforms read that filtered set, so platforms that only users configure never
 * appear here.
 */
package com.quabevel.core.assistantai.core;

import com.quabevel.core.assistantai.core.model.PlatformAdministrationLevel;
import com.quabevel.core.assistantai.core.model.PlatformDescription;
import com.quabevel.pro.preference.api.PreferenceContribution;
import com.quabevel.pro.preference.api.enums.PreferenceSchemaOption;
import com.quabevel.pro.preference.api.enums.PreferenceScope;
import com.quabevel.pro.preference.api.schemas.BasePreferenceSchema;
import com.quabevel.pro.preference.api.schemas.StringPreferenceSchemaWithOptions;
import com.quabevel.pro.user.api.representations.UserRoleRepresentation;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.quabevel.core.assistantai.core.AssistantAiUserPreferenceContribution.DEFAULT_PLATFORM_ID;
import static com.quabevel.core.assistantai.core.AssistantAiUserPreferenceContribution.GROUP;
import static com.quabevel.core.assistantai.core.AssistantAiUserPreferenceContribution.PREFIX;

/**
 * The admin's side of the AI Assistant preferences: the provider chosen for everyone
 * ("system-supported-platforms") and the SYSTEM-scope fields of the platforms an admin configures.
 * A stored system provider overrides each user's own choice.
 */
public class AssistantAiSystemPreferenceContribution implements PreferenceContribution {

    public static final String SYSTEM_SUPPORTED_PLATFORMS = "system-supported-platforms";

    private final Set<PublicAiService> publicAiServices;

    @Inject
    public AssistantAiSystemPreferenceContribution(final Set<PublicAiService> publicAiServices) {
        // The filtered copy replaces the injected set, so the ADMIN check runs once here rather
        // than on every call to contribute.
        this.publicAiServices = publicAiServices.stream()
                .filter(service -> service.platformDescription().supportedPreferenceType()
                        .contains(PlatformAdministrationLevel.ADMIN))
                .collect(Collectors.toSet());
    }

    @Override
    public Set<UserRoleRepresentation> visibleForRoles() {
        // Only the ADMIN role sees these preferences.
        return EnumSet.of(UserRoleRepresentation.ADMIN);
    }

    @Override
    public Collection<BasePreferenceSchema> contribute() {
        // The provider schema goes first. The scope filter then applies to every schema, so any
        // schema a platform declares outside SYSTEM scope is left out.
        return Stream.concat(
                        Stream.<BasePreferenceSchema>of(systemSupportedPlatforms()),
                        publicAiServices.stream().flatMap(service -> service.preferencesSchema().stream()))
                .filter(schema -> schema.getScope().equals(PreferenceScope.SYSTEM))
                .toList();
    }

    private StringPreferenceSchemaWithOptions systemSupportedPlatforms() {
        // No default: until an admin stores a provider, each user's own choice applies.
        return new StringPreferenceSchemaWithOptions(PREFIX, SYSTEM_SUPPORTED_PLATFORMS, 0, "Provider", GROUP,
                "assistant-ai-system-preferences", null, EnumSet.of(PreferenceSchemaOption.NON_OVERRIDABLE_IN_TAB),
                "", null, PreferenceScope.SYSTEM, null, platforms());
    }

    private Map<String, String> platforms() {
        Map<String, String> platforms = new LinkedHashMap<>();
        // "None" is put first under DEFAULT_PLATFORM_ID, so it is always the first option. Because
        // of putIfAbsent, a service reporting that same id cannot relabel it, and when several
        // services share an id the first one met wins. The remaining options follow the set's
        // iteration order, which Collectors.toSet does not define.
        platforms.put(DEFAULT_PLATFORM_ID, "None");
        publicAiServices.stream()
                .map(PublicAiService::platformDescription)
                .forEach(description -> platforms.putIfAbsent(description.id(), description.label()));
        return platforms;
    }
}
