/*
 * Parses one script into parameters and statements, or rewrites it with parameter values
 * substituted.
 */
package com.quabevel.lexer.api.sql;

import java.util.Collection;

public interface SqlParser {

  /** @throws SqlProcessingException when the input can't be tokenized or holds no statement */
  SqlScript parse();

  /** The input with the given parameters replaced by their values. */
  String substituteParameters(Collection<SqlParameter> parameters);
}
