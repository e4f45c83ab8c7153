/*
 * Operators for conditions: EQUALS for ValueCondition, the rest for CompositeCondition.
 */
package com.quabevel.pro.preference.api.conditions;

public enum ConditionType {
    EQUALS,
    AND,
    OR,
    NOT
}
