/*
 * A token for one split statement, holding its text, its start and end positions, and its child
 * tokens, such as comments and parameters.
 */
package com.quabevel.lexer.core.model;

import com.quabevel.lexer.api.Token;

import java.util.List;

/** A statement ended by a semicolon or by the end of the text. */
public class StatementToken extends Token {
  public StatementToken(String text, int startPos, int endPos, List<Token> children) {
    super(text, startPos, endPos, children);
  }
}
