/*
 * Pairs a preference id with its resolved value, null when neither a value nor a default exists.
 */
package com.quabevel.pro.preference.api;

import javax.annotation.Nullable;

import lombok.Value;

/**
 * The value in force for the current user.
 */
@Value
public class PreferenceValueRepresentation {
    String id;
    @Nullable Object value;
}
