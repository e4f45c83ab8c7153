/*
 * Builds MySQL RENAME TABLE statements. Both paths are inserted exactly as given, without quoting.
 */
package com.quabevel.pro.platform.mysql.core.sql;

import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;

/** Generates SQL for renaming MySql objects. */
public final class MySqlRenameSqlGenerator {
  private static final String RENAME_PATTERN = "RENAME TABLE %s TO %s;";

  private MySqlRenameSqlGenerator() {}

  public static String generateRenameSql(String sqlPath, String newSqlPath) {
    return RENAME_PATTERN.formatted(sqlPath, newSqlPath);
  }

  /**
   * Prefixes the new name with the parent's name. For a table in "shop" renamed to "orders2", the
   * result is "shop.orders2".
   */
  public static String qualifyTarget(DbObjectFqn tableFqn, String newName) {
    return tableFqn.getParentObjectNameOrThrow().getName() + "." + newName;
  }
}
