/*
 * Gathers the per-platform generators Quabevel Script uses to create tables, to rename tables and
 * views, and to check whether a table exists. It also has two defaults that platforms override:
 * which category holds a script's schema name, and whether merges are offered.
 */
package com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.provider;

import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.CreateTableSqlGenerator;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.RenameTableWithNewNameSqlGenerator;
import com.quabevel.pro.platform.commonapi.aginityscript.sqlgenerator.RenameViewWithNewNameSqlGenerator;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.commonapi.sql.SqlPathSource;
import com.quabevel.pro.platform.commonapi.sql.sqlgenerator.TableExistsSqlGenerator;

import java.util.Map;

/** The SQL a platform needs to publish Quabevel Script results as tables and views. */
public interface QuabevelScriptSqlGeneratorProvider {

    /** The category that a script's schema names on this platform. */
    default EntityCategory schemaLikeCategory() {
        // The default is the schema category; a platform where another level plays that role
        // returns that level instead.
        return EntityCategory.SCHEMAS;
    }

    CreateTableSqlGenerator getCreateTableSqlGenerator();

    /**
     * The table is bound here, so the returned generator needs only the new unqualified name.
     */
    RenameTableWithNewNameSqlGenerator getRenameTableWithNewNameSqlGenerator(SqlPathSource table);

    RenameViewWithNewNameSqlGenerator getRenameViewWithNewNameSqlGenerator(SqlPathSource view);

    /**
     * parentNames gives the enclosing objects by category, in the same way as for
     * TableColumnsProvider.getColumns.
     */
    TableExistsSqlGenerator getTableExistsGenerator(DbObjectName tableName, Map<EntityCategory, DbObjectName> parentNames,
            SqlQuoter platformSqlQuoter);

    default boolean isMergeSupported() {
        // Defaults to true; a platform that does not offer merges returns false.
        return true;
    }
}
