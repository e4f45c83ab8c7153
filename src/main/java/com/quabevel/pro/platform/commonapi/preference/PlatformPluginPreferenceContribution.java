/*
 * Declares two user preferences for the database tree as public schema constants and hands both to
 * the preference framework through contribute. Other code reads their values through these same
 * constants.
 */
package com.quabevel.pro.platform.commonapi.preference;

import static com.quabevel.pro.preference.api.enums.PreferenceSchemaOption.OVERRIDABLE_IN_TAB;
import static com.quabevel.pro.preference.api.enums.PreferenceScope.USER;

import com.quabevel.pro.preference.api.PreferenceContribution;
import com.quabevel.pro.preference.api.schemas.BasePreferenceSchema;
import com.quabevel.pro.preference.api.schemas.BooleanPreferenceSchema;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

/**
 * How the database tree of every platform is shown.
 */
public class PlatformPluginPreferenceContribution implements PreferenceContribution {
    /**
     * Passed alike to both schemas, so the two preferences share one group label and one key
     * prefix.
     */
    private static final String GROUP = "Database Browser";
    private static final String PREFIX = "db-browser";

    /**
     * Built from static imports: the scope is USER, and the option set allows an override per tab.
     */
    public static final BooleanPreferenceSchema HIDE_UNNECESSARY_NODES = new BooleanPreferenceSchema(
            PREFIX,
            "hide-unnecessary-nodes",
            0,
            "Hide unnecessary nodes",
            GROUP,
            null,
            true,
            EnumSet.of(OVERRIDABLE_IN_TAB),
            "Category nodes with a single kind of child are left out of the tree",
            null,
            USER,
            null);

    public static final BooleanPreferenceSchema HIDE_EMPTY_CATEGORIES = new BooleanPreferenceSchema(
            PREFIX,
            "hide-empty-categories",
            1,
            "Hide empty categories",
            GROUP,
            null,
            false,
            EnumSet.of(OVERRIDABLE_IN_TAB),
            "Categories without objects are left out of the tree",
            null,
            USER,
            null);

    @Override
    public Collection<BasePreferenceSchema> contribute() {
        // Returns an unmodifiable list in a fixed order. Both constants are initialized before any
        // instance method runs, so List.of never sees null here.
        return List.of(HIDE_UNNECESSARY_NODES, HIDE_EMPTY_CATEGORIES);
    }
}
