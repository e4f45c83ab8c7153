/*
 * Holds every constraint and index known for one table as an immutable record. The primary key is
 * a single value that may be null. Unique keys, indexes, foreign keys, incoming references and
 * check constraints are each held as a list. EMPTY and isEmpty share the same idea of "nothing": a
 * null primary key and five empty lists.
 */
package com.quabevel.pro.platform.mysql.core.model.objectwithcolumns;

import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint.MySqlCheckConstraint;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint.MySqlForeignKey;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint.MySqlPrimaryKey;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint.MySqlReferencedBy;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.constraint.MySqlUniqueKey;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.index.MySqlIndex;

import java.util.List;

public record MySqlTableConstraintsAndIndexes(
        MySqlPrimaryKey primaryKey,
        List<MySqlUniqueKey> uniqueKeys,
        List<MySqlIndex> indexes,
        List<MySqlForeignKey> foreignKeys,
        List<MySqlReferencedBy> referencedBys,
        List<MySqlCheckConstraint> checkConstraints) {

    /**
     * This uses List.of(), so the shared instance's lists cannot be modified.
     */
    public static final MySqlTableConstraintsAndIndexes EMPTY = new MySqlTableConstraintsAndIndexes(
            null,
            List.of(),
            List.of(),
            List.of(),
            List.of(),
            List.of());

    /**
     * The record does not null-check its components. Passing a null list makes this method throw a
     * NullPointerException instead of returning.
     */
    public boolean isEmpty() {
        return primaryKey == null
                && uniqueKeys.isEmpty()
                && indexes.isEmpty()
                && foreignKeys.isEmpty()
                && referencedBys.isEmpty()
                && checkConstraints.isEmpty();
    }
}
