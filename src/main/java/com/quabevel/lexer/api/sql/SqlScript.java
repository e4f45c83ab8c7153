/*
 * Lombok @Value makes this a final, getter-only result of SqlParser.parse.
 */
package com.quabevel.lexer.api.sql;

import java.util.Collection;

import lombok.Value;

@Value
public class SqlScript {
  Collection<SqlParameter> parameters;
  Collection<SqlStatement> statements;
}
