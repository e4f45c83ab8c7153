/*
 * Represents a user by its FQN alone, so record equality compares only that FQN.
 */
package com.quabevel.pro.platform.redshift.core.model.security;

import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;

/**
 * A database user.
 */
public record RedshiftUser(DbObjectFqn fqn) implements DbObject {

    /**
     * Exposes the record component through the DbObject accessor.
     */
    @Override
    public DbObjectFqn getFqn() {
        return fqn;
    }
}
