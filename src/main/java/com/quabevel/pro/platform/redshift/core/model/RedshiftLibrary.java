/*
 * Wraps only the library's fully qualified name; getFqn returns that stored value unchanged for
 * DbObject callers.
 */
package com.quabevel.pro.platform.redshift.core.model;

import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;

/**
 * A Python library installed with CREATE LIBRARY.
 */
public record RedshiftLibrary(DbObjectFqn fqn) implements DbObject {

    @Override
    public DbObjectFqn getFqn() {
        return fqn;
    }
}
