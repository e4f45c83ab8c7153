/*
 * Static helper that cannot be instantiated; it matches a bare file name against linter.toml,
 * ignoring case.
 */
package com.quabevel.pro.catalog.api.representations;

/** Recognizes the linter configuration file of a project. */
public final class LinterUtil {
    public static final String LINTER_CONFIG_FILE_NAME = "linter.toml";

    private LinterUtil() {
    }

    /**
     * So "Linter.TOML" matches, "a/linter.toml" does not, and null gives false.
     */
    public static boolean isLinterConfigFile(String fileName) {
        return LINTER_CONFIG_FILE_NAME.equalsIgnoreCase(fileName);
    }
}
