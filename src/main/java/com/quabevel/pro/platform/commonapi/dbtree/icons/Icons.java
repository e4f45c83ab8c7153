/*
 * Defines the standard icon sets under one asset path, all built by iconSet.
 */
package com.quabevel.pro.platform.commonapi.dbtree.icons;

/**
 * Icon sets of the standard entity categories, and the factory the plug-ins use for their own.
 */
public final class Icons {
    /**
     * Ends with a slash because iconSet appends the name directly.
     */
    private static final String STANDARD_ICON_PATH = "/assets/com/quabevel/pro/platform/commonapi/dbtree/icons/";

    public static final IconSet SERVER = iconSet(STANDARD_ICON_PATH, "server");
    public static final IconSet DATABASE = iconSet(STANDARD_ICON_PATH, "database");
    public static final IconSet SCHEMA = iconSet(STANDARD_ICON_PATH, "schema");
    public static final IconSet TABLE = iconSet(STANDARD_ICON_PATH, "table");
    public static final IconSet VIEW = iconSet(STANDARD_ICON_PATH, "view");
    public static final IconSet COLUMN = iconSet(STANDARD_ICON_PATH, "column");
    /**
     * Used by every key column; see IconManager.
     */
    public static final IconSet KEY = iconSet(STANDARD_ICON_PATH, "key");
    public static final IconSet INDEX = iconSet(STANDARD_ICON_PATH, "index");
    public static final IconSet CHECK = iconSet(STANDARD_ICON_PATH, "check");
    public static final IconSet TRIGGER = iconSet(STANDARD_ICON_PATH, "trigger");

    private Icons() {
    }

    /**
     * An icon set of {@code path + name + ".svg"} with its {@code _error} variant.
     */
    public static IconSet iconSet(String path, String name) {
        // For example, iconSet(STANDARD_ICON_PATH, "table") gives .../icons/table.svg and
        // .../icons/table_error.svg; a path without a trailing slash would run into the name.
        return new IconSet(path + name + ".svg", path + name + "_error.svg");
    }
}
