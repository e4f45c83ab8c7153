/*
 * Cleans the property maps of a connection before use: ConnectionInfoUtil handles the connection
 * properties, and this class handles the advanced ones. The argument must not be null.
 */
package com.quabevel.pro.connectioninfo.core.util;

import com.quabevel.pro.common.connectioninfo.core.util.ConnectionInfoUtil;
import com.quabevel.pro.common.utils.ValueUtils;
import com.quabevel.pro.connectioninfo.api.DatabaseConnectionInfoRepresentation;

import java.util.LinkedHashMap;

public final class DatabaseConnectionInfoUtil {

    private DatabaseConnectionInfoUtil() {
    }

    /**
     * Connection values and driver properties as users typed them are trimmed; those left without a
     * value are dropped.
     */
    public static void normalizeProperties(DatabaseConnectionInfoRepresentation connectionInfo) {
        ConnectionInfoUtil.normalizeConnectionProperties(connectionInfo);
        // A new map, in the original key order, replaces the old one. So a null advanced map
        // becomes an empty one, and the caller's old map object is only read, never changed.
        var normalized = new LinkedHashMap<String, Object>();
        if (connectionInfo.getAdvancedConnectionProperties() != null) {
            connectionInfo.getAdvancedConnectionProperties().forEach((key, value) -> {
                Object normalizedValue = ValueUtils.normalizeValue(value);
                // Any key whose value normalizeValue turns into null is dropped.
                if (normalizedValue != null) {
                    normalized.put(key, normalizedValue);
                }
            });
        }
        connectionInfo.setAdvancedConnectionProperties(normalized);
    }
}
