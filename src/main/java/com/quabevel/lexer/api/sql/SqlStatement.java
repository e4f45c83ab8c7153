/*
 * One statement's SQL and its parameter uses, as a Lombok @Value holder.
 */
package com.quabevel.lexer.api.sql;

import java.util.Collection;

import lombok.Value;

@Value
public class SqlStatement {
  String sql;
  Collection<SqlStatementParameter> parameters;
}
