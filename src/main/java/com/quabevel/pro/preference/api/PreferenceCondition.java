package com.quabevel.pro.preference.api;

/**
 * When a preference is shown, in terms of other preferences' values; evaluated by the client.
 */
public interface PreferenceCondition {
}
