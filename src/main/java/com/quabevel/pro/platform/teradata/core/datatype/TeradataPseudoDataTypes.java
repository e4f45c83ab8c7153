/*
 * Splits a type name such as the import form offers into base type, character set and storage
 * format with one case-insensitive pattern, upper-casing the two optional parts. E.g.
 * "varchar(100) character set unicode" gives base "varchar(100)", set UNICODE, no format.
 */
package com.quabevel.pro.platform.teradata.core.datatype;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Type names as the import form offers them: a base type with an optional character set or JSON storage
 * format, for example {@code VARCHAR CHARACTER SET UNICODE} or {@code JSON STORAGE FORMAT BSON}.
 */
public final class TeradataPseudoDataTypes {
    private static final Pattern PSEUDO_TYPE = Pattern.compile(
            "^(.+?)(?:\\s+CHARACTER\\s+SET\\s+(\\w+))?(?:\\s+STORAGE\\s+FORMAT\\s+(\\w+))?$",
            Pattern.CASE_INSENSITIVE);

    private TeradataPseudoDataTypes() {
    }

    public static Decomposed decompose(String typeName) {
        Matcher matcher = PSEUDO_TYPE.matcher(typeName.trim());
        if (!matcher.matches()) {
            // Reached only for a blank name or one with a line break, since the base must hold at
            // least one non-line-break character; the name then comes back untrimmed and whole.
            return new Decomposed(typeName, null, null);
        }
        // The base keeps the case it was typed in, trimmed.
        return new Decomposed(matcher.group(1), upper(matcher.group(2)), upper(matcher.group(3)));
    }

    @Nullable
    private static String upper(@Nullable String value) {
        return value == null ? null : value.toUpperCase(Locale.ROOT);
    }

    public record Decomposed(String baseTypeName, @Nullable String characterSet, @Nullable String storageFormat) {
    }
}
