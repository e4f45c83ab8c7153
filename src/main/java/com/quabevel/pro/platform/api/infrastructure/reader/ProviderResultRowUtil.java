/*
 * Reads typed values from a provider result row by column name, coping with the different Java
 * types that drivers return.
 */
package com.quabevel.pro.platform.api.infrastructure.reader;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderResultSet;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import javax.annotation.Nullable;

public final class ProviderResultRowUtil {
    private ProviderResultRowUtil() {
    }

    /**
     * The column as an int; drivers return numbers of various types, and some return them as text.
     */
    @Nullable
    public static Integer readInt(ProviderResultSet.ProviderResultRow row, String column) {
        Object value = row.getByName(column);
        if (value == null) {
            return null;
        }
        // Numbers are narrowed with intValue, so 3.9 gives 3; text is trimmed and parsed, so " 42
        // " gives 42, while "4.2" throws NumberFormatException.
        return value instanceof Number number ? number.intValue() : Integer.valueOf(value.toString().trim());
    }

    public static int readIntOrThrow(ProviderResultSet.ProviderResultRow row, String column) {
        Integer value = readInt(row, column);
        if (value == null) {
            // Turns a null into an error that names the column, for columns that must hold a
            // value.
            throw new QuabevelRuntimeException("Column %s is null".formatted(column));
        }
        return value;
    }

    /**
     * The column as a timestamp, whether the driver returns it as a timestamp, a local date-time or
     * text.
     */
    @Nullable
    public static Timestamp readTimestamp(ProviderResultSet.ProviderResultRow row, String column) {
        // The pattern switch has a null case, so a null value returns null instead of throwing.
        return switch (row.getByName(column)) {
            case null -> null;
            case Timestamp timestamp -> timestamp;
            case LocalDateTime localDateTime -> Timestamp.valueOf(localDateTime);
            // Text must be in the JDBC form yyyy-mm-dd hh:mm:ss with optional fractional seconds;
            // any other form makes valueOf throw IllegalArgumentException.
            case Object value -> Timestamp.valueOf(value.toString().trim());
        };
    }
}
