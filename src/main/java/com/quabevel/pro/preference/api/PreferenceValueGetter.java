/*
 * Bundles a schema with one editor session's overrides, for PreferenceService.getValue.
 */
package com.quabevel.pro.preference.api;

import com.quabevel.pro.preference.api.schemas.BasePreferenceSchema;

import java.util.Map;

import lombok.Builder;
import lombok.Value;

/**
 * Reads a preference with the overrides of one editor session (preference id to value). An
 * override counts only for schemas marked OVERRIDABLE_IN_TAB.
 */
@Value
@Builder(builderMethodName = "schemaBuilder")
public class PreferenceValueGetter<T> {

    BasePreferenceSchema<T> schema;
    @Builder.Default Map<String, ?> preferenceOverrides = Map.of();

    /**
     * Returns the renamed Lombok builder with the schema already set; the overrides stay an empty
     * map unless given.
     */
    public static <T> PreferenceValueGetterBuilder<T> builder(BasePreferenceSchema<T> schema) {
        return PreferenceValueGetter.<T>schemaBuilder().schema(schema);
    }
}
