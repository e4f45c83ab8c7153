/*
 * Text preference whose convert is toString, so stored text reads back unchanged and any client
 * value is accepted; refusing values is left to the validators the caller passes.
 */
package com.quabevel.pro.preference.api.schemas;

import com.quabevel.pro.common.Product;
import com.quabevel.pro.preference.api.PreferenceCondition;
import com.quabevel.pro.preference.api.enums.PreferenceSchemaOption;
import com.quabevel.pro.preference.api.enums.PreferenceScope;
import com.quabevel.pro.preference.core.service.value.validation.PreferenceValueValidator;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A text value; the other text-valued schemas differ only in how a client shows them.
 */
public class StringPreferenceSchema extends BasePreferenceSchema<String> {

    public StringPreferenceSchema(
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
            Set<Product> products,
            List<? extends PreferenceValueValidator<? super String>> validators) {
        super(prefix, key, order, name, group, subgroup, defaultValue, options, description, condition, scope,
                systemSchema, products, validators);
    }

    @Override
    public String convert(Object value) {
        // Never throws IllegalArgumentException, so a value sent as the number 5 is stored as "5"
        // rather than refused.
        return value.toString();
    }
}
