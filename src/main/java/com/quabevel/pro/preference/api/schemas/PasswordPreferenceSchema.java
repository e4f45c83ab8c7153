/*
 * Text schema that adds an optional UrlSubtitle for clients. Conversion is inherited from
 * StringPreferenceSchema, so any value is accepted as its toString text, and only the given
 * validators can refuse it.
 */
package com.quabevel.pro.preference.api.schemas;

import com.quabevel.pro.common.Product;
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
 * A secret such as an API key, shown masked.
 */
@Getter
public class PasswordPreferenceSchema extends StringPreferenceSchema {

    /**
     * Null means no subtitle line; exposed through the Lombok getter.
     */
    @Nullable private final UrlSubtitle subtitle;

    public PasswordPreferenceSchema(
            String prefix,
            String key,
            int order,
            String name,
            String group,
            @Nullable String subgroup,
            @Nullable String defaultValue,
            Set<PreferenceSchemaOption> options,
            @Nullable String description,
            @Nullable UrlSubtitle subtitle,
            @Nullable PreferenceCondition condition,
            PreferenceScope scope,
            @Nullable BasePreferenceSchema<String> systemSchema,
            Set<Product> products,
            List<? extends PreferenceValueValidator<? super String>> validators) {
        // Products and validators pass through unchanged, so this type sets no product limit or
        // check of its own.
        super(prefix, key, order, name, group, subgroup, defaultValue, options, description, condition, scope,
                systemSchema, products, validators);
        this.subtitle = subtitle;
    }
}
