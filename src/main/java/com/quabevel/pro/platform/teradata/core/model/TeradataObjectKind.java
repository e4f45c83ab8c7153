/*
 * Maps Teradata's one-letter object kind codes to a display name and a flag saying whether the
 * kind is a table. Both static lookups go through a map built once from all constants, and codes
 * with no constant have no entry.
 */
package com.quabevel.pro.platform.teradata.core.model;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

@Getter
@AllArgsConstructor
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
public enum TeradataObjectKind {
    TABLE("T", "table", true),
    NO_PRIMARY_INDEX_TABLE("O", "table with no primary index", true),
    QUEUE_TABLE("Q", "queue table", true),
    ERROR_TABLE("E", "error table", true),

    VIEW("V", "view", false),
    MACRO("M", "macro", false),
    STORED_PROCEDURE("P", "stored procedure", false),
    TRIGGER("G", "trigger", false),
    JOIN_INDEX("I", "join index", false),
    HASH_INDEX("N", "hash index", false),
    JOURNAL("J", "journal", false),
    AUTHORIZATION("X", "authorization", false),
    GLOP_SET("Y", "GLOP set", false);

    /**
     * Collectors.toMap throws at class initialisation if two constants share a code, so each code
     * must stay unique.
     */
    private static final Map<String, TeradataObjectKind> BY_CODE =
            Stream.of(values()).collect(Collectors.toMap(TeradataObjectKind::getCode, Function.identity()));

    String code;
    String displayName;
    boolean table;

    public static String getDisplayName(final String code) {
        final TeradataObjectKind kind = BY_CODE.get(code);
        // Unrecognised codes are returned unchanged, so messages still show something.
        return kind == null ? code : kind.displayName;
    }

    public static boolean isTableKind(final String code) {
        final TeradataObjectKind kind = BY_CODE.get(code);
        // Unknown codes count as non-tables; only T, O, Q and E return true.
        return kind != null && kind.isTable();
    }
}
