/*
 * Stores a column's fully qualified name and exposes it through getFqn as a ComponentDbObject;
 * nothing else is kept.
 */
package com.quabevel.pro.platform.redshift.core.model.objectwithcolumns;

import com.quabevel.pro.platform.api.model.ComponentDbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;

/**
 * A column of a table or view.
 */
public record RedshiftColumn(DbObjectFqn fqn) implements ComponentDbObject {

    @Override
    public DbObjectFqn getFqn() {
        return fqn;
    }
}
