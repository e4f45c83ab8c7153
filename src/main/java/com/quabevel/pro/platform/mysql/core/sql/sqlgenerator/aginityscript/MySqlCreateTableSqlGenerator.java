/*
 * Builds MySQL CREATE TABLE ... AS statements that materialize a select query, either as a
 * permanent table addressed by its SQL path or as a temporary table addressed by its bare name.
 * Both public entry points go through one formatter, which also records the object's path and
 * where the select text sits inside the final statement.
 */
package com.quabevel.pro.platform.mysql.core.sql.sqlgenerator.aginityscript;

import com.quabevel.pro.platform.commonapi.aginityscript.RelationProperties;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.CreateDbObject;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.CreateTableSqlGenerator;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.QueryRange;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.sql.SqlPathSource;

public class MySqlCreateTableSqlGenerator implements CreateTableSqlGenerator {

    private static final String CREATE_TABLE = "CREATE TABLE";
    private static final String CREATE_TEMPORARY_TABLE = "CREATE TEMPORARY TABLE";

    @Override
    public CreateDbObject generateTable(SqlPathSource sqlPathSource, RelationProperties properties, String selectQuery) {
        return createTable(CREATE_TABLE, sqlPathSource.getSqlPath(), selectQuery);
    }

    @Override
    public CreateDbObject generateTempTable(DbObjectName name, String selectQuery) {
        return createTable(CREATE_TEMPORARY_TABLE, name.getName(), selectQuery);
    }

    private static CreateDbObject createTable(String createKeyword, String sqlPath, String selectQuery) {
        // For keyword CREATE TABLE, path t and select "SELECT 1", the text is "CREATE TABLE t AS
        // (", a newline, "SELECT 1", a newline, then ")".
        String query = "%s %s AS (\n%s\n)".formatted(createKeyword, sqlPath, selectQuery);

        // QueryRange.of is handed both the whole statement and the select text embedded in it.
        return new CreateDbObject(query, sqlPath, QueryRange.of(query, selectQuery));
    }
}
