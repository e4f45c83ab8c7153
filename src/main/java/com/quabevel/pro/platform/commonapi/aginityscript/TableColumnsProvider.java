/*
 * Lets the script layer ask a platform for a table's columns in order, given the table's name and
 * the names of its enclosing objects by category. Platforms that fold identifier case can also
 * override how a name is turned into the form their catalog stores.
 */
package com.quabevel.pro.platform.commonapi.aginityscript;

import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoterContainer;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/** Reads the columns of a table, in their order, for Quabevel Script. */
public interface TableColumnsProvider {

    /**
     * parentNames maps each enclosing category, such as EntityCategory.SCHEMAS, to its name;
     * catalog failures surface as SQLException.
     */
    List<Column> getColumns(Map<EntityCategory, DbObjectName> parentNames, DbObjectName tableName) throws SQLException;

    /**
     * A name as the platform's catalog stores it, for platforms that fold names before comparing them.
     */
    default String convertCaseSensitiveValue(SqlQuoterContainer quoterContainer, String value) {
        // The default keeps the value as written, for platforms whose catalog stores names
        // unchanged.
        return value;
    }

    record Column(DbObjectName name) {
    }
}
