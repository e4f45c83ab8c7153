/*
 * Platforms build CREATE statements from a select query, for published tables and for temporary
 * tables. Each returns the statement together with the path of what it creates and the query's
 * position in it.
 */
package com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator;

import com.quabevel.pro.platform.commonapi.aginityscript.RelationProperties;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.sql.SqlPathSource;

public interface CreateTableSqlGenerator {
    /**
     * properties holds the platform options; RelationProperties.EMPTY means there are none.
     */
    CreateDbObject generateTable(SqlPathSource sqlPathSource, RelationProperties properties, String selectQuery);

    CreateDbObject generateTempTable(DbObjectName name, String selectQuery);
}
