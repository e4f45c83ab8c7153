/*
 * Provides static helpers that list type names with their aliases, test neutral type names for
 * being numeric, and render a DataType as DDL text from whichever of its numbers are set.
 */
package com.quabevel.pro.platform.commonapi.datatype;

import com.quabevel.pro.dataio.api.CanonicalColumnType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public final class DataTypeUtils {
    /**
     * Integer, unsigned and floating types plus DECIMAL; BOOL, text and date-time types do not
     * count as numeric here.
     */
    private static final Set<CanonicalColumnType> NUMERIC_TYPES = EnumSet.of(
            CanonicalColumnType.INT8, CanonicalColumnType.UINT8, CanonicalColumnType.INT16, CanonicalColumnType.UINT16,
            CanonicalColumnType.INT32, CanonicalColumnType.UINT32, CanonicalColumnType.INT64, CanonicalColumnType.UINT64,
            CanonicalColumnType.FLOAT16, CanonicalColumnType.FLOAT32, CanonicalColumnType.FLOAT64,
            CanonicalColumnType.DECIMAL);

    private DataTypeUtils() {
    }

    /**
     * The names and aliases of the types.
     */
    public static List<String> expandWithAliases(DataTypeDescription... types) {
        return expandWithAliases(Arrays.asList(types));
    }

    public static List<String> expandWithAliases(List<DataTypeDescription> types) {
        // Each type's name comes before its aliases; duplicates across types are kept.
        return types.stream()
                .flatMap(type -> Stream.concat(Stream.of(type.getName()), type.getAliases().stream()))
                .toList();
    }

    /**
     * Whether the canonical type name (for example "INT32") is a number type.
     */
    public static boolean isNumeric(String canonicalTypeName) {
        // Matches names ignoring case, so "int32" counts too.
        return NUMERIC_TYPES.stream().anyMatch(type -> type.name().equalsIgnoreCase(canonicalTypeName));
    }

    /**
     * The type as written in DDL, for example "DECIMAL(10,2)", "VARCHAR(20)" or "DATETIME(3)".
     */
    public static String defaultFormatDataType(DataType dataType) {
        // Order matters: both numbers are checked first, then precision alone as a length, so
        // VARCHAR with 20 gives VARCHAR(20).
        if (dataType.getPrecision() != null && dataType.getScale() != null) {
            return "%s(%d,%d)".formatted(dataType.getName(), dataType.getPrecision(), dataType.getScale());
        }
        if (dataType.getPrecision() != null) {
            return "%s(%d)".formatted(dataType.getName(), dataType.getPrecision());
        }
        // A scale alone also goes in single parentheses, so DATETIME with scale 3 and no precision
        // gives DATETIME(3).
        if (dataType.getScale() != null) {
            return "%s(%d)".formatted(dataType.getName(), dataType.getScale());
        }
        return dataType.getName();
    }
}
