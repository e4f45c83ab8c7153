/*
 * Represents a Redshift table whose fully qualified name is checked on every way in: the
 * constructor and the static fqn helper both route through one verification of the path shape.
 * Lombok generates the getters.
 */
package com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular;

import com.quabevel.pro.platform.api.model.HasDescription;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.RedshiftDbObjectWithColumns;

import java.util.List;

import javax.annotation.Nullable;

import lombok.Getter;

/**
 * A table of a Redshift schema; description and properties are null unless they were read.
 */
@Getter
public class RedshiftTable implements RedshiftDbObjectWithColumns, HasDescription {
    private final DbObjectFqn fqn;
    @Nullable
    private final String description;
    @Nullable
    private final RedshiftTableProperties properties;

    public RedshiftTable(DbObjectFqn fqn, @Nullable String description, @Nullable RedshiftTableProperties properties) {
        this.fqn = verifyTableFqn(fqn);
        this.description = description;
        this.properties = properties;
    }

    public static DbObjectFqn fqn(DbObjectFqn schemaFqn, DbObjectName tableName) {
        // Appends the table name as a TABLES component; a system table's path cannot be made here
        // even though verification accepts it.
        return verifyTableFqn(schemaFqn.append(new FqnComponent(tableName, EntityCategory.TABLES)));
    }

    private static DbObjectFqn verifyTableFqn(DbObjectFqn fqn) {
        // The path must run database, then schema, then a TABLES or SYSTEM_TABLES component; the
        // verified fqn is returned for storing.
        return fqn.verify(EntityCategory.DATABASES, EntityCategory.SCHEMAS,
                List.of(EntityCategory.TABLES, EntityCategory.SYSTEM_TABLES));
    }
}
