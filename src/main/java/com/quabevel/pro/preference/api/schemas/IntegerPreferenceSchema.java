/*
 * Integer preference offered in every product, with exactly one validator such as an
 * IntegerValueLimitValidator. convert returns an Integer as it is and otherwise parses the trimmed
 * text.
 */
package com.quabevel.pro.preference.api.schemas;

import com.quabevel.pro.preference.api.PreferenceCondition;
import com.quabevel.pro.preference.api.enums.PreferenceSchemaOption;
import com.quabevel.pro.preference.api.enums.PreferenceScope;
import com.quabevel.pro.preference.core.service.value.validation.PreferenceValueValidator;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class IntegerPreferenceSchema extends BasePreferenceSchema<Integer> {

    public IntegerPreferenceSchema(
            String prefix,
            String key,
            int order,
            String name,
            String group,
            @Nullable String subgroup,
            @Nullable Integer defaultValue,
            Set<PreferenceSchemaOption> options,
            @Nullable String description,
            @Nullable PreferenceCondition condition,
            PreferenceScope scope,
            @Nullable BasePreferenceSchema<Integer> systemSchema,
            PreferenceValueValidator<? super Integer> validator) {
        // List.of refuses null, so a validator must always be supplied.
        super(prefix, key, order, name, group, subgroup, defaultValue, options, description, condition, scope,
                systemSchema, allProducts(), List.of(validator));
    }

    @Override
    public Integer convert(Object value) {
        if (value instanceof Integer i) {
            return i;
        }
        // Trimming lets " 42 " parse to 42. "4.5", "" or a number beyond the int range raise
        // NumberFormatException, which is rethrown as IllegalArgumentException so that setValue
        // reports a validation error.
        try {
            return Integer.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not an integer: " + value, e);
        }
    }
}
