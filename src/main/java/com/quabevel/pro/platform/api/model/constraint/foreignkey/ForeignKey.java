/*
 * A foreign key seen from the table that owns it.
 */
package com.quabevel.pro.platform.api.model.constraint.foreignkey;

import com.quabevel.pro.platform.api.model.constraint.Key;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;

import java.util.List;

/**
 * A foreign key of its table; its columns pair by position with the referenced columns.
 */
public interface ForeignKey extends Key {
    /**
     * For each position i, the i-th column of getColumns refers to the i-th entry of
     * getReferencedColumns in this table.
     */
    DbObjectFqn getReferencedTableFqn();

    List<DbObjectName> getReferencedColumns();
}
