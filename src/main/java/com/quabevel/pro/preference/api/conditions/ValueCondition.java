/*
 * Carries the preference id, the comparison type and the expected value as text, whatever type the
 * preference has.
 */
package com.quabevel.pro.preference.api.conditions;

import com.quabevel.pro.preference.api.PreferenceCondition;

import lombok.Value;

/**
 * Compares the value of the preference with the id {@code field} to {@code value}.
 */
@Value
public class ValueCondition implements PreferenceCondition {
    String field;
    ConditionType type;
    String value;
}
