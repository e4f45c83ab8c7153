/*
 * Supplies table and column objects for a connection; database and schema context default to null
 * unless an implementation provides them.
 */
package com.quabevel.pro.platform.commonapi.sql.parsing;

import java.util.List;

/**
 * Provides PlatformDbObjects for a connection.
 */
public interface PlatformDbObjectProvider {

    List<PlatformDbObject> getTables();

    List<PlatformDbObject> getColumns(String tableName);

    /**
     * Drops the database and schema and falls back to the table-name-only lookup unless an
     * implementation overrides it.
     */
    default List<PlatformDbObject> getColumns(String databaseName, String schemaName, String tableName) {
        return getColumns(tableName);
    }

    default String getConnectionDatabase() {
        return null;
    }

    default String getConnectionSchema() {
        return null;
    }
}
