/*
 * Models a database whose FQN is one DATABASES component; fqn builds that one-part FQN, which
 * TeradataTable.fqn extends with a table.
 */
package com.quabevel.pro.platform.teradata.core.model;

import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

/**
 * A Teradata database (or user), the space tables live in.
 */
public record TeradataDatabase(DbObjectFqn fqn) implements DbObject {

    @Override
    public DbObjectFqn getFqn() {
        return fqn;
    }

    public static DbObjectFqn fqn(DbObjectName databaseName) {
        return new DbObjectFqn(new FqnComponent(databaseName, EntityCategory.DATABASES));
    }
}
