/*
 * Keeps just the outbound share's fully qualified name and returns it from getFqn, so it serves as
 * a DbObject.
 */
package com.quabevel.pro.platform.redshift.core.model.datashare;

import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;

/**
 * A data share this cluster offers to consumers.
 */
public record RedshiftOutboundDataShare(DbObjectFqn fqn) implements DbObject {

    @Override
    public DbObjectFqn getFqn() {
        return fqn;
    }
}
