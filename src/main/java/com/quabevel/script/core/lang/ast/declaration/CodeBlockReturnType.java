/*
 * Lists a block's possible result kinds and parses header text into one, giving empty when nothing
 * matches.
 */
package com.quabevel.script.core.lang.ast.declaration;

import java.util.Arrays;
import java.util.Optional;

/** What a call of a block gives: rows, one value, a list, or nothing. */
public enum CodeBlockReturnType {
    RECORDSET,
    VALUE,
    LIST,
    VOID;

    /** By name in any case; the ':' of a header's ": type" may be part of the text. */
    public static Optional<CodeBlockReturnType> find(String text) {
        // ': value' becomes value and matches VALUE; text without a leading colon is not trimmed,
        // so ' value' matches nothing.
        String name = text.startsWith(":") ? text.substring(1).trim() : text;
        return Arrays.stream(values()).filter(t -> t.name().equalsIgnoreCase(name)).findFirst();
    }
}
