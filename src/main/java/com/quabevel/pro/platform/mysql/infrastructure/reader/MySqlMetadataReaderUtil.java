/*
 * Converts MySQL metadata flag values to booleans. String flags are true only for YES in any
 * letter case, while numeric flags are true for any nonzero value, and a null number stays null.
 */
package com.quabevel.pro.platform.mysql.infrastructure.reader;

import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderResultSet;

import javax.annotation.Nullable;

public final class MySqlMetadataReaderUtil {
    private MySqlMetadataReaderUtil() {

    }

    public static boolean readMySqlStringBoolean(String value) {
        // Constant-first comparison, so a null value yields false instead of throwing; "yes" gives
        // true, while "NO" or "Y" give false.
        return "YES".equalsIgnoreCase(value);
    }

    public static boolean readMySqlStringBoolean(ProviderResultSet.ProviderResultRow row, String column) {
        return readMySqlStringBoolean((String) row.getByName(column));
    }

    @Nullable
    public static Boolean readMySqlNumberBoolean(@Nullable Number value) {
        // longValue drops any fraction, so 1 gives true, 0 gives false and 0.5 gives false because
        // it truncates to 0.
        return value == null ? null : value.longValue() != 0;
    }

    @Nullable
    public static Boolean readMySqlNumberBoolean(ProviderResultSet.ProviderResultRow row, String column) {
        return readMySqlNumberBoolean((Number) row.getByName(column));
    }
}
