package com.quabevel.lexer.api;

/**
 * Decides where a statement ends. The lexer asks at every semicolon outside quotes and comments,
 * passing the statement text up to and including that semicolon.
 */
public interface StatementSplitter {

  /**
   * {@code true} when the text opens a block (such as a routine body) that the semicolon does not
   * end; the lexer then asks {@link #isComplete} at the following semicolons.
   *
   * @param statementContext the tokens found in the statement so far
   */
  boolean isIncompleteStart(String statementBody, Object statementContext);

  /** {@code true} when a block opened by an incomplete start is closed by this semicolon. */
  boolean isComplete(String statementBody, Object statementContext);
}
