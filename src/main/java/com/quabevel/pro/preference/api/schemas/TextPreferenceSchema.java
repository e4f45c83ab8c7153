/*
 * Multi-line text schema that adds an optional subtitle and placeholder for clients. Conversion is
 * the inherited toString, and the schema is offered in every product with exactly the one
 * validator given.
 */
package com.quabevel.pro.preference.api.schemas;

import com.quabevel.pro.preference.api.PreferenceCondition;
import com.quabevel.pro.preference.api.enums.PreferenceSchemaOption;
import com.quabevel.pro.preference.api.enums.PreferenceScope;
import com.quabevel.pro.preference.api.subtitles.UrlSubtitle;
import com.quabevel.pro.preference.core.service.value.validation.PreferenceValueValidator;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import lombok.Getter;

/**
 * Multi-line text, shown with a placeholder while empty.
 */
@Getter
public class TextPreferenceSchema extends StringPreferenceSchema {

    @Nullable private final UrlSubtitle subtitle;
    /**
     * Unlike defaultValue, this is never returned as the preference's value.
     */
    @Nullable private final String placeholder;

    /**
     * defaultValue, placeholder, subgroup and description are all Strings, so a swapped argument
     * still compiles; here subtitle and placeholder come right after defaultValue.
     */
    public TextPreferenceSchema(
            String prefix,
            String key,
            int order,
            String name,
            String group,
            @Nullable String subgroup,
            @Nullable String defaultValue,
            @Nullable UrlSubtitle subtitle,
            @Nullable String placeholder,
            Set<PreferenceSchemaOption> options,
            @Nullable String description,
            @Nullable PreferenceCondition condition,
            PreferenceScope scope,
            @Nullable BasePreferenceSchema<String> systemSchema,
            PreferenceValueValidator<? super String> validator) {
        // List.of refuses null, so a validator must always be supplied.
        super(prefix, key, order, name, group, subgroup, defaultValue, options, description, condition, scope,
                systemSchema, allProducts(), List.of(validator));
        this.subtitle = subtitle;
        this.placeholder = placeholder;
    }
}
