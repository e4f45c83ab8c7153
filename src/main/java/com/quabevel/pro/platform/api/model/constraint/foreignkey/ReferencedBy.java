/*
 * The mirror of a foreign key, kept on the table it references.
 */
package com.quabevel.pro.platform.api.model.constraint.foreignkey;

import com.quabevel.pro.platform.api.model.constraint.Key;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;

import java.util.List;

/**
 * A foreign key of another table that references this table, seen from this table.
 */
public interface ReferencedBy extends Key {
    /**
     * The table that owns the foreign key.
     */
    DbObjectFqn getReferencedByTableFqn();

    List<DbObjectName> getReferencedByColumns();
}
