/*
 * Selects whether a script cleaner shortens masked regions or keeps every character offset
 * unchanged.
 */
package com.quabevel.lexer.core.sql.clean;

public enum ScriptCleanerMode {
    /** Masked regions shrink to one space and the result is trimmed. */
    COMPACTING,
    /** Every masked character becomes a space, so offsets match the script. */
    OFFSET_PRESERVING
}
