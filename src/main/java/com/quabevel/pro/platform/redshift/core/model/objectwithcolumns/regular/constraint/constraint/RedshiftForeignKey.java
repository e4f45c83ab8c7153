/*
 * Identity-only model of a foreign key: the record stores just its fqn and returns it through
 * DbObject's getFqn.
 */
package com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular.constraint.constraint;

import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;

/**
 * A foreign key of a table (informational in Redshift).
 */
public record RedshiftForeignKey(DbObjectFqn fqn) implements DbObject {

    @Override
    public DbObjectFqn getFqn() {
        return fqn;
    }
}
