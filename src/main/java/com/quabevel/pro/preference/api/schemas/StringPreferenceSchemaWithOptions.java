/*
 * Text preference limited to the keys of optionValues: the constructor adds a validator that
 * refuses any other key, and setValue runs it before storing. Reading never runs that validator,
 * so a stored key later removed from the map is still returned as it is. The short constructor
 * covers all products; the long one takes a product set.
 */
package com.quabevel.pro.preference.api.schemas;

import com.quabevel.pro.common.Product;
import com.quabevel.pro.preference.api.PreferenceCondition;
import com.quabevel.pro.preference.api.enums.PreferenceSchemaOption;
import com.quabevel.pro.preference.api.enums.PreferenceScope;
import com.quabevel.pro.preference.core.service.value.validation.PreferenceValueValidator;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import lombok.Getter;

/**
 * A choice among {@code optionValues} (stored key to label). Only a key can be set; a stored key
 * that is no longer offered is still read back, so callers can map retired values.
 */
@Getter
public class StringPreferenceSchemaWithOptions extends StringPreferenceSchema {

    /**
     * Kept as given, and the validator built in the constructor reads this same map, so later
     * changes to it change which keys are accepted.
     */
    private final Map<String, String> optionValues;

    public StringPreferenceSchemaWithOptions(
            String prefix,
            String key,
            int order,
            String name,
            String group,
            @Nullable String subgroup,
            @Nullable String defaultValue,
            Set<PreferenceSchemaOption> options,
            @Nullable String description,
            @Nullable PreferenceCondition condition,
            PreferenceScope scope,
            @Nullable BasePreferenceSchema<String> systemSchema,
            Map<String, String> optionValues) {
        // Delegates with allProducts(); note that optionValues comes before products in the longer
        // constructor.
        this(prefix, key, order, name, group, subgroup, defaultValue, options, description, condition, scope,
                systemSchema, optionValues, allProducts());
    }

    public StringPreferenceSchemaWithOptions(
            String prefix,
            String key,
            int order,
            String name,
            String group,
            @Nullable String subgroup,
            @Nullable String defaultValue,
            Set<PreferenceSchemaOption> options,
            @Nullable String description,
            @Nullable PreferenceCondition condition,
            PreferenceScope scope,
            @Nullable BasePreferenceSchema<String> systemSchema,
            Map<String, String> optionValues,
            Set<Product> products) {
        // This schema always has exactly one validator, the key check; the caller cannot supply
        // others.
        super(prefix, key, order, name, group, subgroup, defaultValue, options, description, condition, scope,
                systemSchema, products, List.of(oneOf(optionValues)));
        this.optionValues = optionValues;
    }

    private static PreferenceValueValidator<String> oneOf(Map<String, String> optionValues) {
        // Null passes because setValue runs validators on null when restoring the default. With
        // keys {"a","b"}, "a" passes and "c" yields "'c' is not one of the offered values".
        return value -> value == null || optionValues.containsKey(value)
                ? Optional.empty()
                : Optional.of("'%s' is not one of the offered values".formatted(value));
    }
}
