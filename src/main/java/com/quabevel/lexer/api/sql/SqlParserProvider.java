/*
 * Creates a parser for one script, lexer and set of options; each call chooses which statement, if
 * any, to isolate.
 */
package com.quabevel.lexer.api.sql;

import com.quabevel.lexer.api.CodeLexer;

public interface SqlParserProvider {

  /**
   * @param queryAtPos only the statement at this position is parsed; {@code -1} parses all
   * @param splitToQueries {@code false} keeps the whole script as one statement
   */
  SqlParser getParser(
      String script,
      CodeLexer codeLexer,
      int queryAtPos,
      boolean splitToQueries,
      SqlParserOptions options);
}
