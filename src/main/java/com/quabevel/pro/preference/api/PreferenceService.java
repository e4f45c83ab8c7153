/*
 * Defines reading and writing of preference values over the schemas areas contribute. getValue
 * returns a typed value for one schema, optionally with one session's overrides through
 * PreferenceValueGetter. getValues and getSchemas list what the current user is shown, and
 * setValue converts, validates and stores one value by id.
 */
package com.quabevel.pro.preference.api;

import com.quabevel.pro.preference.api.representations.PreferenceSchemaRepresentation;
import com.quabevel.pro.preference.api.schemas.BasePreferenceSchema;

import java.util.Collection;

import javax.annotation.Nullable;

/**
 * Values of the contributed preferences. A value is, in order: the stored value of the schema's
 * system schema, a session override, the stored value (per user for USER scope), the default.
 */
public interface PreferenceService {

    <T> T getValue(BasePreferenceSchema<T> schema);

    <T> T getValue(PreferenceValueGetter<T> getter);

    /**
     * The values of every schema the current user is shown.
     */
    Collection<PreferenceValueRepresentation> getValues();

    /**
     * Reports, for each visible schema, its id and whether it is enabled under the rule in
     * PreferenceSchemaRepresentation.
     */
    Collection<PreferenceSchemaRepresentation> getSchemas();

    /**
     * Stores a value for the current user (or the system, for SYSTEM scope); null restores the
     * default.
     *
     * @throws com.quabevel.pro.validation.ValidationException for an unknown id or a refused value
     */
    void setValue(String id, @Nullable Object value);
}
