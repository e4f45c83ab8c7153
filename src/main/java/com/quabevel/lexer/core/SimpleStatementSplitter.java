/*
 * Marks every statement start as complete and never incomplete, so no statement is held open past
 * its first semicolon outside quotes and comments.
 */
package com.quabevel.lexer.core;

import com.quabevel.lexer.api.StatementSplitter;

/** Every semicolon outside quotes and comments ends a statement. */
public class SimpleStatementSplitter implements StatementSplitter {

  @Override
  public boolean isIncompleteStart(String statementBody, Object statementContext) {
    // Because this is always false, no statement is ever kept whole as a code block.
    return false;
  }

  @Override
  public boolean isComplete(String statementBody, Object statementContext) {
    return true;
  }
}
