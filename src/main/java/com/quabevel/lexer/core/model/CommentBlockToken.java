/*
 * A comment token with no children, carrying a flag, fixed at construction, that says whether the
 * database executes its content.
 */
package com.quabevel.lexer.core.model;

import com.quabevel.lexer.api.Token;

import java.util.List;

/** A single-line or block comment, markers included; a single-line one ends before the line break. */
public class CommentBlockToken extends Token {
  private final boolean executable;

  public CommentBlockToken(String text, int startPos, int endPos, boolean executable) {
    // Comments are leaves; an empty child list means recursive child searches stop here.
    super(text, startPos, endPos, List.of());
    this.executable = executable;
  }

  /** The database runs its content, as in a MySQL comment opened by "/*!". */
  public boolean isExecutable() {
    return executable;
  }
}
