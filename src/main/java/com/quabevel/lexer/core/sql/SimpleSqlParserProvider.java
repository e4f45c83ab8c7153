/*
 * Builds a new SimpleSqlParser for each request and passes every argument through unchanged.
 * Nothing is cached, so each call gets a parser bound to exactly that script, lexer, position,
 * split flag and options.
 */
package com.quabevel.lexer.core.sql;

import com.quabevel.lexer.api.CodeLexer;
import com.quabevel.lexer.api.sql.SqlParser;
import com.quabevel.lexer.api.sql.SqlParserOptions;
import com.quabevel.lexer.api.sql.SqlParserProvider;

public class SimpleSqlParserProvider implements SqlParserProvider {

  @Override
  public SqlParser getParser(
      String script,
      CodeLexer codeLexer,
      int queryAtPos,
      boolean splitToQueries,
      SqlParserOptions options) {
    return new SimpleSqlParser(script, codeLexer, queryAtPos, splitToQueries, options);
  }
}
