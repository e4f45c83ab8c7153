/*
 * Identity-only model of an aggregate function: the record stores only its fqn and exposes it
 * through DbObject's getFqn.
 */
package com.quabevel.pro.platform.redshift.core.model.routine.regular;

import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;

/**
 * A user-defined aggregate function.
 */
public record RedshiftAggregateFunction(DbObjectFqn fqn) implements DbObject {

    @Override
    public DbObjectFqn getFqn() {
        return fqn;
    }
}
