/*
 * Offers static helpers that handle type names regardless of case and spot the neutral boolean
 * type.
 */
package com.quabevel.pro.platform.commonapi.datatype;

import com.quabevel.pro.dataio.api.CanonicalColumnType;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class DataTypeParser {

    private DataTypeParser() {
    }

    /**
     * Each name in upper and lower case, so that plain lookups match either spelling.
     */
    public static Set<String> getUpAndLowCasesSet(Collection<String> names) {
        // Locale.ROOT avoids locale-dependent casing; "VarChar" yields only "VARCHAR" and
        // "varchar", not its original spelling.
        return names.stream()
                .flatMap(name -> Stream.of(name.toUpperCase(Locale.ROOT), name.toLowerCase(Locale.ROOT)))
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Whether the canonical type name is the boolean type.
     */
    public static boolean isBoolean(String canonicalTypeName) {
        // Compares ignoring case, so "bool" and "BOOL" both match.
        return CanonicalColumnType.BOOL.name().equalsIgnoreCase(canonicalTypeName);
    }
}
