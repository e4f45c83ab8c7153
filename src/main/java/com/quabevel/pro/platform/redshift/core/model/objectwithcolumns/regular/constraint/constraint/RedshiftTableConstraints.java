package com.quabevel.pro.platform.redshift.core.model.objectwithcolumns.regular.constraint.constraint;

import java.util.List;

/**
 * The keys of a table and the foreign keys of other tables that reference it.
 */
public record RedshiftTableConstraints(List<RedshiftForeignKey> foreignKeys, List<RedshiftForeignKey> referencedBy) {
}
