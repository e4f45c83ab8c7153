/*
 * Identity-only model of a shared scalar function: only the fqn is held, and getFqn returns it
 * unchanged.
 */
package com.quabevel.pro.platform.redshift.core.model.routine.shared;

import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;

/**
 * A scalar function received through a data share.
 */
public record RedshiftSharedScalarFunction(DbObjectFqn fqn) implements DbObject {

    @Override
    public DbObjectFqn getFqn() {
        return fqn;
    }
}
