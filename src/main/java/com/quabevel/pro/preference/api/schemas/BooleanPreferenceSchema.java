/*
 * Boolean preference offered in every product, with no validators; convert returns a Boolean as it
 * is and otherwise matches the value's text exactly.
 */
package com.quabevel.pro.preference.api.schemas;

import com.quabevel.pro.preference.api.PreferenceCondition;
import com.quabevel.pro.preference.api.enums.PreferenceSchemaOption;
import com.quabevel.pro.preference.api.enums.PreferenceScope;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class BooleanPreferenceSchema extends BasePreferenceSchema<Boolean> {

    public BooleanPreferenceSchema(
            String prefix,
            String key,
            int order,
            String name,
            String group,
            @Nullable String subgroup,
            @Nullable Boolean defaultValue,
            Set<PreferenceSchemaOption> options,
            @Nullable String description,
            @Nullable PreferenceCondition condition,
            PreferenceScope scope,
            @Nullable BasePreferenceSchema<Boolean> systemSchema) {
        // With allProducts() and an empty validator list, withProducts is the only way to narrow
        // the products, and setValue checks nothing beyond conversion.
        super(prefix, key, order, name, group, subgroup, defaultValue, options, description, condition, scope,
                systemSchema, allProducts(), List.of());
    }

    @Override
    public Boolean convert(Object value) {
        // Client values may arrive as Boolean; stored values arrive as the text setValue wrote
        // with toString, so "TRUE" or " true" is refused.
        if (value instanceof Boolean b) {
            return b;
        }
        // Only the two literal texts count; anything else is a wrong value, not false.
        return switch (value.toString()) {
            case "true" -> true;
            case "false" -> false;
            default -> throw new IllegalArgumentException("Not a boolean: " + value);
        };
    }
}
