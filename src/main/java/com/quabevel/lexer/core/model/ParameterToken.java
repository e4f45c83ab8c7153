/*
 * A leaf token for a parameter reference that keeps the parsed name apart from the full reference
 * text, plus an optional default value.
 */
package com.quabevel.lexer.core.model;

import com.quabevel.lexer.api.Token;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

/** A parameter reference; its body is the whole reference, prefix and braces included. */
public class ParameterToken extends Token {
  private final String name;
  /**
   * Null when the reference gives no default.
   */
  private final @Nullable String defaultValue;

  public ParameterToken(
      String text, int startPos, int endPos, String name, @Nullable String defaultValue) {
    super(text, startPos, endPos, List.of());
    this.name = name;
    this.defaultValue = defaultValue;
  }

  public String getName() {
    return name;
  }

  public Optional<String> getDefaultValue() {
    // Wraps the nullable field, so callers get an empty Optional rather than null when there is no
    // default.
    return Optional.ofNullable(defaultValue);
  }
}
