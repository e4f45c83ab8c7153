/*
 * Declares two string preferences in the "Linter" group that hold linter configuration text. One
 * is system-scoped, defaults to TsLinterService.DEFAULT_CONFIG and carries the required-value
 * validator. The other is user-scoped, has no default, and is built with the system schema as an
 * argument. Both schemas are created once in the constructor. contribute() hands them to the
 * preference framework, and the getters return the same instances, for example for reading their
 * values.
 */
package com.quabevel.pro.lsp.core.textservice.linter;

import com.quabevel.pro.common.Product;
import com.quabevel.pro.preference.api.PreferenceContribution;
import com.quabevel.pro.preference.api.enums.PreferenceSchemaOption;
import com.quabevel.pro.preference.api.enums.PreferenceScope;
import com.quabevel.pro.preference.api.schemas.BasePreferenceSchema;
import com.quabevel.pro.preference.api.schemas.StringPreferenceSchema;
import com.quabevel.pro.preference.core.service.value.validation.RequiredValueValidator;
import com.cynerix.treesitter.lab.linter.TsLinterService;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

public class LinterConfigPreferenceContribution implements PreferenceContribution {
    private static final String GROUP = "Linter";
    private static final String PREFIX = "linter-config";

    private final BasePreferenceSchema<String> linterConfigSystemPreference;
    private final BasePreferenceSchema<String> linterConfigUserPreference;

    public LinterConfigPreferenceContribution() {
        linterConfigSystemPreference = createLinterConfigSystemPreference();
        // The system schema must exist first because the user schema is built with it as an
        // argument.
        linterConfigUserPreference = createLinterConfigUserPreference(linterConfigSystemPreference);
    }

    /**
     * The system schema sets DEFAULT_CONFIG as its default, adds the required-value validator and
     * applies to every Product; where this schema passes null, the user schema below passes the
     * system schema.
     */
    private static BasePreferenceSchema<String> createLinterConfigSystemPreference() {
        return new StringPreferenceSchema(PREFIX,
                "linter-config-system",
                0,
                "Enable Global Linter Configuration",
                GROUP,
                null,
                TsLinterService.DEFAULT_CONFIG,
                EnumSet.of(PreferenceSchemaOption.NON_OVERRIDABLE_IN_TAB),
                "Linter configuration to be used as a global default",
                null,
                PreferenceScope.SYSTEM,
                null,
                EnumSet.allOf(Product.class),
                List.of(RequiredValueValidator.VALIDATOR));
    }

    private static BasePreferenceSchema<String> createLinterConfigUserPreference(
            BasePreferenceSchema<String> systemPreference) {
        // The user schema has no default and no validators, uses USER scope and receives the
        // system schema as an argument.
        return new StringPreferenceSchema(PREFIX,
                "linter-config-user",
                0,
                "Global Linter Configuration",
                GROUP,
                null,
                null,
                EnumSet.of(PreferenceSchemaOption.NON_OVERRIDABLE_IN_TAB),
                "Linter configuration to be applied to the scratch editor tab, file tabs and catalog assets without corresponding linter.toml config",
                null,
                PreferenceScope.USER,
                systemPreference,
                EnumSet.allOf(Product.class),
                List.of());
    }

    @Override
    public Collection<BasePreferenceSchema> contribute() {
        // Both schemas are contributed together, system first.
        return List.of(linterConfigSystemPreference, linterConfigUserPreference);
    }

    public BasePreferenceSchema<String> getLinterConfigSystemPreference() {
        return linterConfigSystemPreference;
    }

    public BasePreferenceSchema<String> getLinterConfigUserPreference() {
        return linterConfigUserPreference;
    }
}
