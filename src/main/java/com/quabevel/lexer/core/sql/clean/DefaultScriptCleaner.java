/*
 * Holds cleaner blocks that several platform script cleaners share, with no state and no
 * instances.
 */
package com.quabevel.lexer.core.sql.clean;

/** Blocks shared by the platform script cleaners. */
public final class DefaultScriptCleaner {

    /** A block comment, masked whole; nested comments are not recognized. */
    public static final ScriptCleanerBlock DEFAULT_BLOCK_MULTILINE_COMMENT =
            new ScriptCleanerBlock("/*", "*/", true);

    /**
     * The private constructor leaves only the shared constants.
     */
    private DefaultScriptCleaner() {
    }
}
