/*
 * Derives the SQL path and template overrides for an object that sits in a MySQL database. The
 * override map records which database holds the object, while the plain path is the object's own
 * name.
 */
package com.quabevel.pro.platform.mysql.core.sql;

import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.sql.sqlgenerator.SqlPathUtil;
import com.quabevel.pro.platform.mysql.core.MySqlEntityCategories;
import com.quabevel.pro.platform.mysql.core.MySqlPlatformInfo;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MySqlSqlPathAndOverridesGenerator {
  private MySqlSqlPathAndOverridesGenerator() {}

  /**
   * Returns a one-entry map keyed by the root category's override name, with the enclosing
   * database's name as the value. It throws if the fqn has no component in a database category.
   */
  public static Map<String, Object> getMySqlDbObjectInDatabaseOverrides(DbObjectFqn fqn) {
    var fqnOverrides = new LinkedHashMap<String, Object>();
    fqnOverrides.put(
        MySqlPlatformInfo.ROOT_ENTITY_CATEGORY.getOverrideName(),
        fqn.getObjectNameOrThrow(MySqlEntityCategories.MYSQL_DATABASE_CATEGORIES).getName());
    return fqnOverrides;
  }

  public static String getMySqlDbObjectInDatabaseSqlPath(DbObjectFqn fqn) {
    return fqn.getNameOrThrow();
  }

  /**
   * Unlike the unqualified path, this hands the full fqn to SqlPathUtil.
   */
  public static String getMySqlDbObjectInDatabaseQualifiedSqlPath(DbObjectFqn fqn) {
    return SqlPathUtil.toSqlPathString(fqn);
  }
}
