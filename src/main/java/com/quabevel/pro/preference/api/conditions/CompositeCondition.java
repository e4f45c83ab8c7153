/*
 * Holds a ConditionType and the child conditions it joins, so conditions can nest into a tree of
 * any depth.
 */
package com.quabevel.pro.preference.api.conditions;

import com.quabevel.pro.preference.api.PreferenceCondition;

import java.util.List;

import lombok.Value;

/**
 * AND, OR or NOT over the nested conditions.
 */
@Value
public class CompositeCondition implements PreferenceCondition {
    ConditionType type;
    List<? extends PreferenceCondition> conditions;
}
