/*
 * Table model with a Lombok builder whose setters start with "with". fqn places a table under a
 * database FQN; tempFqn makes the one-part FQN of a volatile table. The insert generator tells the
 * two apart by whether the parent FQN is empty.
 */
package com.quabevel.pro.platform.teradata.core.model.objectwithcolumns;

import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.teradata.core.model.objectwithcolumns.property.TeradataTableProperties;

import lombok.Builder;
import lombok.Getter;

/**
 * A table in a database, or a volatile (temporary) table, whose FQN has no database.
 */
@Getter
@Builder(setterPrefix = "with")
public class TeradataTable implements DbObject {
    private final DbObjectFqn fqn;
    private final TeradataTableProperties properties;

    public static DbObjectFqn fqn(DbObjectFqn databaseFqn, DbObjectName tableName) {
        // verify is given the expected categories in order, database then table.
        return databaseFqn.append(new FqnComponent(tableName, EntityCategory.TABLES))
                .verify(EntityCategory.DATABASES, EntityCategory.TABLES);
    }

    public static DbObjectFqn tempFqn(DbObjectName tableName) {
        // No database component, so the parent FQN is empty; renames rely on this.
        return new DbObjectFqn(new FqnComponent(tableName, EntityCategory.TABLES));
    }
}
