/*
 * Models a MySQL table as a MySqlDbObjectWithColumns, so it takes on the SQL generation and
 * permission defaults of that interface. The static fqn factory appends a table component to a
 * database fqn. It takes the table's category from the database's category, and the constructor
 * verifies it.
 */
package com.quabevel.pro.platform.mysql.core.model.objectwithcolumns;

import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.mysql.core.MySqlEntityCategories;
import com.quabevel.pro.platform.mysql.core.model.MySqlDbObjectWithColumns;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.property.MySqlTableProperties;
import lombok.Builder;
import lombok.Getter;

@Getter
public class MySqlTable implements MySqlDbObjectWithColumns {
    private final DbObjectFqn fqn;
    private final String description;
    private final MySqlTableProperties properties;

    @Builder(builderClassName = "MySqlTableBuilder", setterPrefix = "with")
    public MySqlTable(DbObjectFqn fqn, String description, MySqlTableProperties properties) {
        this.fqn = verifyTableFqn(fqn);
        this.description = description;
        this.properties = properties;
    }

    public static DbObjectFqn fqn(DbObjectFqn databaseFqn, DbObjectName tableName) {
        // Under a database whose category is SYSTEM_DATABASES, the table becomes SYSTEM_TABLES.
        // Under any other database it becomes TABLES.
        var tableCategory = databaseFqn.getCategoryOrThrow().is(EntityCategory.SYSTEM_DATABASES)
                ? EntityCategory.SYSTEM_TABLES
                : EntityCategory.TABLES;
        return verifyTableFqn(databaseFqn.append(new FqnComponent(tableName, tableCategory)));
    }

    /**
     * A two-level fqn is required: a database component followed by a component in
     * MYSQL_TABLE_CATEGORY_SET.
     */
    private static DbObjectFqn verifyTableFqn(DbObjectFqn fqn) {
        return fqn.verify(MySqlEntityCategories.MYSQL_DATABASE_CATEGORY_SET,
                MySqlEntityCategories.MYSQL_TABLE_CATEGORY_SET);
    }
}
