/*
 * A token for a whole multi-semicolon statement, holding its text, its start and end positions,
 * and the child tokens found inside it.
 */
package com.quabevel.lexer.core.model;

import com.quabevel.lexer.api.Token;

import java.util.List;

/**
 * A statement that holds semicolons of its own, such as a routine body, kept whole because the
 * splitter reported an incomplete start.
 */
public class CodeBlockToken extends Token {
  public CodeBlockToken(String text, int startPos, int endPos, List<Token> children) {
    super(text, startPos, endPos, children);
  }
}
