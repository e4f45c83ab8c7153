/*
 * Each constant pairs a prefix with a collect flag. CodeLexerImpl reads only the prefix, so in
 * REGULAR mode $$x is no parameter, because the second $ follows a word character.
 */
package com.quabevel.lexer.api.enums;

/**
 * Parameter syntax: {@code $name}, or {@code $$name} for the alternative form, each also braced
 * with an optional default value, {@code ${name}} and {@code ${name:default}}. The skip modes
 * still recognize their syntax, but parsers do not collect the parameters.
 */
public enum ParameterParsing {
  REGULAR("$", true),
  ALTERNATIVE("$$", true),
  SKIP_REGULAR("$", false),
  SKIP_ALTERNATIVE("$$", false);

  private final String prefix;
  private final boolean parameterParsingEnabled;

  ParameterParsing(String prefix, boolean parameterParsingEnabled) {
    this.prefix = prefix;
    this.parameterParsingEnabled = parameterParsingEnabled;
  }

  public String getPrefix() {
    return prefix;
  }

  public boolean isParameterParsingEnabled() {
    return parameterParsingEnabled;
  }
}
