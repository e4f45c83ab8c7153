/*
 * A single-field condition with no comparison value, unlike ValueCondition, which also carries a
 * type and a value.
 */
package com.quabevel.pro.preference.api.conditions;

import com.quabevel.pro.preference.api.PreferenceCondition;

import lombok.Value;

/**
 * Holds while the boolean preference with the id {@code field} is on.
 */
@Value
public class FieldCondition implements PreferenceCondition {
    String field;
}
