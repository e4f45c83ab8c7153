/*
 * Identity-only model of a stored procedure: the record's single fqn component is what getFqn
 * returns to callers.
 */
package com.quabevel.pro.platform.redshift.core.model.routine.regular;

import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;

/**
 * A stored procedure.
 */
public record RedshiftStoredProcedure(DbObjectFqn fqn) implements DbObject {

    @Override
    public DbObjectFqn getFqn() {
        return fqn;
    }
}
