/*
 * Reads the system and user global linter configurations through PreferenceService, using the two
 * preference schemas that LinterConfigPreferenceContribution supplies.
 */
package com.quabevel.pro.lsp.core.textservice.linter;

import com.quabevel.pro.preference.api.PreferenceService;
import com.quabevel.pro.preference.api.schemas.BasePreferenceSchema;

import jakarta.inject.Inject;

import java.util.Objects;

import javax.annotation.Nullable;

/** The global linter configurations the Linter preferences hold. */
public class LinterConfigPreference {
    private final PreferenceService preferenceService;
    private final LinterConfigPreferenceContribution contribution;

    @Inject
    public LinterConfigPreference(final PreferenceService preferenceService,
                                  final LinterConfigPreferenceContribution contribution) {
        this.preferenceService = preferenceService;
        this.contribution = contribution;
    }

    /**
     * The configuration the system preference was set to. Its default stands for none: taken as a system
     * configuration, it would win over every user's configuration.
     */
    @Nullable
    public String getSystemGlobalLinterConfig() {
        final BasePreferenceSchema<String> schema = contribution.getLinterConfigSystemPreference();
        final String value = preferenceService.getValue(schema);
        // Objects.equals also covers null: a null value with a null default gives null, and a
        // value equal to the default, say an empty config when the default is empty, also gives
        // null.
        return Objects.equals(value, schema.getDefaultValue()) ? null : value;
    }

    /** The current user's configuration; the system's when that one is set, as the preference service rules. */
    @Nullable
    public String getUserGlobalLinterConfig() {
        // Passed on as the preference service returns it, null included, with no default check.
        return preferenceService.getValue(contribution.getLinterConfigUserPreference());
    }
}
