/*
 * Each constant stores a fixed integer code, and fromCode maps a code back to its constant. All
 * comparisons, including highest, go by these codes rather than by declaration order.
 */
package com.quabevel.pro.catalog.api.representations;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/** How far a user may act on a catalog item; the codes are ordered, a higher code grants more. */
public enum AccessLevel {
    NONE(0),
    VIEWER(1),
    EDITOR(2),
    PUBLISHER(3),
    CO_OWNER(4);

    private final int code;

    AccessLevel(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans the constants for an equal code; anything outside 0 to 4, say 7, throws
     * IllegalArgumentException.
     */
    public static AccessLevel fromCode(int code) {
        return Arrays.stream(values())
                .filter(level -> level.code == code)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown access level code " + code));
    }

    /**
     * Unmodifiable list of all constants in declaration order, NONE first.
     */
    public static List<AccessLevel> allAccessLevels() {
        return List.of(values());
    }

    /** The stronger of the two; a null level counts as absent. */
    @Nullable
    public static AccessLevel highest(@Nullable AccessLevel first, @Nullable AccessLevel second) {
        // When both are null the result is null, since this check returns second.
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        // Example: highest(VIEWER, PUBLISHER) tests 1 > 3, which fails, so PUBLISHER wins.
        return first.isStrongerThan(second) ? first : second;
    }

    public boolean isStrongerThan(AccessLevel other) {
        return code > other.code;
    }

    public boolean isStrongerOrEqualThan(AccessLevel other) {
        return code >= other.code;
    }

    public boolean isWeakerThan(AccessLevel other) {
        return code < other.code;
    }
}
