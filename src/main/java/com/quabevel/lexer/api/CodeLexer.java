/*
 * Contract for turning script text into statement tokens with comment and parameter children. The
 * one-argument scan splits statements and uses SKIP_REGULAR, so $name regions are recognized but
 * not collected as parameters.
 */
package com.quabevel.lexer.api;

import com.quabevel.lexer.api.enums.ParameterParsing;
import com.quabevel.lexer.core.PlatformTokenizerOptions;

import java.util.List;

/** Splits a script into statement tokens whose children are comments and parameters. */
public interface CodeLexer {

  /**
   * @throws com.quabevel.lexer.api.exceptions.CodeLexerException when quoted text or a block
   *     comment is not closed
   */
  List<Token> scan(String text, TokenizerOptions options);

  /** Splits into statements without collecting parameters. */
  default List<Token> scan(String text) {
    return scan(text, new TokenizerOptions(true, ParameterParsing.SKIP_REGULAR));
  }

  PlatformTokenizerOptions getPlatformTokenizerOptions();
}
