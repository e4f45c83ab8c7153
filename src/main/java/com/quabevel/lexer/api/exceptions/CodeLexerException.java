/*
 * Unchecked, so callers of CodeLexer.scan need not declare it; the message carries the position.
 */
package com.quabevel.lexer.api.exceptions;

/** The text can't be tokenized, e.g. a quote or block comment is not closed. */
public class CodeLexerException extends RuntimeException {
  public CodeLexerException(String message) {
    super(message);
  }
}
