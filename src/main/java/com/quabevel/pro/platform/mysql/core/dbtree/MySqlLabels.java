/*
 * Holds fixed string constants for UI labels of MySQL objects and settings, plus markers for
 * changed settings. The class has no state or behaviour, and callers use the constants directly.
 */
package com.quabevel.pro.platform.mysql.core.dbtree;

/**
 * MySQL-specific labels shown in the UI.
 */
public final class MySqlLabels {

    /**
     * A private constructor stops instantiation, so the constants are reached only through the
     * class.
     */
    private MySqlLabels() {
        // Utility class
    }

    /**
     * Labels rendered in the UI.
     */
    public static final String UI_ENGINE = "Engine";

    public static final String UI_CHARACTER_SET = "Character set";

    public static final String UI_VISIBLE = "Visible";

    public static final String UI_ENFORCED = "Enforced";

    public static final String UI_EXPRESSION = "Expression";

    public static final String UI_DEFINER = "Definer";

    public static final String UI_SQL_SECURITY = "SQL security";

    public static final String UI_TIMING = "Timing";

    public static final String UI_EVENT = "Event";

    public static final String UI_ACTION_ORDER = "Action order";

    public static final String UI_CHARACTER_SET_CLIENT = "Character set client";

    public static final String UI_COLLATION_CONNECTION = "Collation connection";

    public static final String UI_DATABASE_COLLATION = "Database collation";

    public static final String UI_DISTRIBUTION = "Distribution";

    public static final String UI_LOWER_CASE_TABLE_NAMES = "Lower case table names";

    // Casing strategy labels.
    public static final String UI_CASING_CASE_SENSITIVE = "Stored as given, compared case-sensitively";

    /**
     * Each casing label names both how identifiers are stored and how they are compared, so the
     * three strategies can be told apart.
     */
    public static final String UI_CASING_LOWERCASE = "Stored lowercased, compared case-insensitively";

    public static final String UI_CASING_CASE_INSENSITIVE = "Stored as given, compared case-insensitively";

    public static final String UI_SQL_MODE = "SQL mode";

    public static final String UI_DEFAULT_STORAGE_ENGINE = "Default storage engine";

    public static final String UI_MAX_ALLOWED_PACKET = "Max allowed packet";

    public static final String UI_REQUIRE_PRIMARY_KEY = "Require primary key";

    public static final String UI_TIME_ZONE = "Time zone";

    public static final String UI_SYSTEM_TIME_ZONE = "System time zone";

    /**
     * Global and Session name the scope a setting value belongs to.
     */
    public static final String UI_GLOBAL = "Global";

    public static final String UI_SESSION = "Session";

    // Markers prefixed to modified, added and removed settings.
    public static final String UI_MODIFIED_MARKER = "* ";

    /**
     * Each marker ends with a space, so it reads as a separate prefix before the setting text it
     * is placed in front of.
     */
    public static final String UI_ADDED_MARKER = "+ ";

    public static final String UI_REMOVED_MARKER = "- ";
}
