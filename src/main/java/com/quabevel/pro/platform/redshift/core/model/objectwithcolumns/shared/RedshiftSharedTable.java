/*
 * Identity-only model of a shared table: the record keeps only its fqn, which getFqn hands to
 * DbObject callers.
 */
package com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.shared;

import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;

/**
 * A table of a schema received through a data share.
 */
public record RedshiftSharedTable(DbObjectFqn fqn) implements DbObject {

    @Override
    public DbObjectFqn getFqn() {
        return fqn;
    }
}
