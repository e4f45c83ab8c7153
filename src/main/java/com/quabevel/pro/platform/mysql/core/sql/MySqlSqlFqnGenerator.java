/*
 * Joins the names of an fqn's components with dots and no quoting. For example, components "shop"
 * and "orders" give "shop.orders".
 */
package com.quabevel.pro.platform.mysql.core.sql;

import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.model.fqn.FqnComponent;

import java.util.stream.Collectors;

public class MySqlSqlFqnGenerator {
  public static final MySqlSqlFqnGenerator MYSQL_SQL_FQN_GENERATOR = new MySqlSqlFqnGenerator();

  public String generateSqlFqn(DbObjectFqn fqn) {
    return fqn.getComponents().stream()
        .map(FqnComponent::getName)
        .collect(Collectors.joining("."));
  }
}
