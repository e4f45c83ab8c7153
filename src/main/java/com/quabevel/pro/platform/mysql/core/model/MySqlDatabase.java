/*
 * Models one MySQL database as a DbObject holding its fully qualified name and its properties.
 * Both the public constructor (reached through the Lombok builder) and the static fqn factory send
 * the name through the same verifyDatabaseFqn step. As a result, a database fqn built either way
 * is checked against the same category set.
 */
package com.quabevel.pro.platform.mysql.core.model;

import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.mysql.core.MySqlEntityCategories;
import com.quabevel.pro.platform.mysql.core.MySqlSystemDatabaseNames;
import com.quabevel.pro.platform.mysql.core.model.property.MySqlDatabaseProperties;
import lombok.Builder;
import lombok.Getter;

@Getter
public class MySqlDatabase implements DbObject {

    private final DbObjectFqn fqn;
    private final MySqlDatabaseProperties properties;

    @Builder(builderClassName = "MySqlDatabaseBuilder", setterPrefix = "with")
    public MySqlDatabase(DbObjectFqn fqn, MySqlDatabaseProperties properties) {
        // The verified fqn is what gets stored, so the object never holds a name that has not gone
        // through verify.
        this.fqn = verifyDatabaseFqn(fqn);
        this.properties = properties;
    }

    public static DbObjectFqn fqn(DbObjectName databaseName) {
        // The category is chosen from the name. A name that MySqlSystemDatabaseNames reports as a
        // system database gets SYSTEM_DATABASES, and any other name gets DATABASES. Table and view
        // factories later read this category.
        var category = MySqlSystemDatabaseNames.isSystemDatabase(databaseName)
                ? EntityCategory.SYSTEM_DATABASES : EntityCategory.DATABASES;
        return verifyDatabaseFqn(new DbObjectFqn(new FqnComponent(databaseName, category)));
    }

    /**
     * This is the single place that names MYSQL_DATABASE_CATEGORY_SET as the allowed category for
     * a one-component database fqn.
     */
    private static DbObjectFqn verifyDatabaseFqn(DbObjectFqn fqn) {
        return fqn.verify(MySqlEntityCategories.MYSQL_DATABASE_CATEGORY_SET);
    }
}
