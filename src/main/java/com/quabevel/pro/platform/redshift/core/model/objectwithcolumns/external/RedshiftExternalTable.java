/*
 * Holds an external table's fully qualified name only; getFqn returns it so the table acts as a
 * DbObject.
 */
package com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.external;

import com.quabevel.pro.platform.api.model.DbObject;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;

/**
 * A Spectrum table of an external schema.
 */
public record RedshiftExternalTable(DbObjectFqn fqn) implements DbObject {

    @Override
    public DbObjectFqn getFqn() {
        return fqn;
    }
}
