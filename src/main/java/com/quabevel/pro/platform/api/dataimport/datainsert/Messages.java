/*
 * User-facing texts of import errors; object names are rendered as SQL paths through SqlPathUtil,
 * and other values are inserted as given.
 */
package com.quabevel.pro.platform.api.dataimport.datainsert;

import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.sql.sqlgenerator.SqlPathUtil;

public final class Messages {
    private Messages() {
    }

    /**
     * type is inserted verbatim, so callers pass the existing object's type as it should be shown.
     */
    public static String getNonTableObjectExistsMessage(DbObjectFqn fqn, String type) {
        return "Cannot import into %s: it exists and is a %s, not a table".formatted(SqlPathUtil.toSqlPathString(fqn), type);
    }

    /**
     * Used when an existing target meets the ABORT action.
     */
    public static String getTableAlreadyExistsMessage(DbObjectFqn fqn) {
        return "Table %s already exists".formatted(SqlPathUtil.toSqlPathString(fqn));
    }

    /**
     * Used when APPEND targets a table that cannot take rows.
     */
    public static String getTableIsNotInsertableMessage(DbObjectFqn fqn) {
        return "Rows cannot be added to table %s".formatted(SqlPathUtil.toSqlPathString(fqn));
    }

    public static String getDataTypeIsNotSpecifiedForColumnMessage(String column) {
        return "Data type is not specified for column '%s'".formatted(column);
    }

    public static String getDataTypeIsNotSupportedMessage(String type) {
        return "Data type '%s' is not supported".formatted(type);
    }

    /**
     * Used by DataInsertUtils when the override is missing or blank.
     */
    public static String getOverrideIsNotSpecifiedMessage(String overrideName) {
        return "The %s to import into is not specified".formatted(overrideName);
    }
}
